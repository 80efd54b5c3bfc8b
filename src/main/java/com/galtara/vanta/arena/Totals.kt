/*
 * Holds a pair of Long totals, one for today and one for the week.
 */
package com.galtara.vanta.arena

data class Totals(val today: Long, val week: Long)
