package host

import navigation.MainAction

/**
 * The activity that hosts the toolbar and tab fragments; NavigationCoordinator hands it their
 * actions ("nav_fragment_result").
 */
interface MainScreenHost {
    fun onFragmentAction(action: MainAction, payload: Int, searchTerm: String?, url: String?)
}
