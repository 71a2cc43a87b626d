/*
 * Data class event pairing a JSON object with a boolean flag, with value equality.
 */
package com.torvotro.bookshelf.events.v4

import org.json.JSONObject

data class EvtRemoveAccountResult(val removeAccountResult: Pair<JSONObject, Boolean>)
