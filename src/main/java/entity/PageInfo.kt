/*
 * Counts list pages from 1: after reset and two nextPage calls, page is 3.
 */
package entity

/** Page number of a paged list; the API counts from 1. */
class PageInfo {
    var page = 1

    fun reset() { page = 1 }

    fun nextPage() { page++ }
}
