/*
 * A bare container whose only member is the nested Datum holder, all of whose fields are nullable.
 */
package com.obvalin.adapter

/**
 * Additional history of a task: labelled values, each typed (1 a task status, 2 an amount of
 * money, else plain text).
 */
class AdditionalResponseModel {

    class Datum(val key: String?, val type: Int?, val value: String?)
}
