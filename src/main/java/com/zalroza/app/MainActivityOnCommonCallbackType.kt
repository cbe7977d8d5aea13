/*
 * Captures List<DataEntity> as a runtime type token so Gson can deserialize the list despite type
 * erasure.
 */
package com.zalroza.app

import com.zalroza.app.net.DataEntity
import com.google.gson.reflect.TypeToken

class MainActivityOnCommonCallbackType : TypeToken<List<DataEntity>>()
