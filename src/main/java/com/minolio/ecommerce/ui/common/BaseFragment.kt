package com.minolio.ecommerce.ui.common

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

import com.minolio.ecommerce.ui.bottomNavigation.tabBar.OnScrollUpListener

abstract class BaseFragment(
    @LayoutRes resId: Int
) : Fragment(resId), OnScrollUpListener {

    /**
     * Each screen supplies its view model, which receives the arguments bundle and derives the
     * title.
     */
    abstract val viewModel: BaseViewModel

    /**
     * Pops the activity's back stack, or finishes the activity when the back stack is empty.
     */
    open fun onBackPressed() {
        val fragmentManager = requireActivity().supportFragmentManager
        // Finishing the activity is the only way back when there is nothing to pop.
        if (fragmentManager.backStackEntryCount > 0) {
            activity?.supportFragmentManager?.popBackStack()
        } else {
            activity?.finish()
        }
    }

    companion object {
        /**
         * Bundle key that BaseViewModel.onSetBundle reads the title resource from.
         */
        const val TITLE_ARG = "titleArg"
    }
}
