/*
 * Holds one issue record; each field annotation gives the snake_case JSON key that Gson uses for
 * that property.
 */
package com.bd.android.connect.issuesmgmt

import com.google.gson.annotations.SerializedName

import org.json.JSONArray

class Issue(@field:SerializedName("issue_id") var issueId: Int = 0,
            @field:SerializedName("fixable") var fixable: Int = 0,
            @field:SerializedName("severity") var severity: Int = 0, @field:SerializedName("params") var params: JSONArray = JSONArray())
