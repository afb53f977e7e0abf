/*
 * Holds the single recScene integer of a scene change response.
 */
package com.zalneto.qhsdr.model.response

data class SceneChangeResponse(var recScene:Int = 0)
