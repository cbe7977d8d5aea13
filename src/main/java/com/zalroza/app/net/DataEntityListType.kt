package com.zalroza.app.net

import com.google.gson.reflect.TypeToken

/**
 * This subclass captures List<DataEntity> so Gson keeps the element type despite erasure.
 */
class DataEntityListType : TypeToken<List<DataEntity>>()
