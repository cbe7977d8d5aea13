/*
 * Content-type function that returns null for every value it receives.
 */
package com.zalroza.app.ui.list

object ListItemNoContentType : (Any) -> Void? {
    override fun invoke(value: Any): Void? = null
}
