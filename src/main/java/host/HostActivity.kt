package host

/**
 * An activity that gives its screen to a web page's full-screen view (video).
 */
interface HostActivity {
    fun prepareForCustomView()
    fun onCustomViewShowing()
    fun onCustomViewHiding()
    fun onCustomViewHidden()
}
