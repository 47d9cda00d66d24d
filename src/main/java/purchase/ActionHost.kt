package purchase

/** Acts on a page's request, named by its MainApplication extra key (AppNavigation, OverlayOpened, ...). */
interface ActionHost {
    fun onBundleKeyAction(bundleKey: String)
}
