// Stand-in for the ad service: shows nothing and grants nothing.
package ui

object Ads {
    fun show(placement: Int) {}
}
