/*
 * Hosts one child fragment whose class name comes from FRAGMENT_CLASS_ARG. On first creation it
 * resolves that name, copies any FRAGMENT_ARGS bundle into the child, places it in R.id.container
 * with a back-stack entry, and hands the same bundle to the child's view model. Back presses and
 * scroll-up requests are then forwarded to the visible child.
 */
package com.minolio.ecommerce.ui.common.container

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.minolio.ecommerce.R
import com.minolio.ecommerce.ui.bottomNavigation.common.loadFragmentOrNull
import com.minolio.ecommerce.ui.common.BaseFragment

/**
 * Fragment that is used as a container for fragments based on the argument of [FRAGMENT_CLASS_ARG]
 * Also supports passing of fragment args via [FRAGMENT_ARGS]
 */
class ContainerFragment : BaseFragment(R.layout.fragment_container) {

    override val viewModel by viewModels<ContainerViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // On recreation the child fragment manager restores its own fragments, so adding the child
        // again is skipped.
        if (savedInstanceState != null) {
            return view
        }

        // Get fragment class arg or error
        arguments?.getString(FRAGMENT_CLASS_ARG)
            ?.also { fragClass ->

                val fragArgs = arguments?.getBundle(FRAGMENT_ARGS)
                // A class name that resolves to null throws, so the container is never left empty.
                loadFragmentOrNull(fragClass)
                    ?.also { fragment ->
                        viewModel.liveData.observe(viewLifecycleOwner) {
                            // requireArguments() throws on a null bundle, so one is created first.
                            // Keys from FRAGMENT_ARGS, when given, overwrite any the child already has.
                            if (fragment.arguments == null) {
                                fragment.arguments = Bundle()
                            }

                            fragArgs?.let { fragment.requireArguments().putAll(it) }

                            // This block runs each time the view model's liveData emits, so each
                            // emission repeats the replace; the class name serves as both tag and
                            // back-stack name.
                            childFragmentManager.beginTransaction().apply {
                                replace(R.id.container, fragment, fragClass)
                                addToBackStack(fragClass)
                                commit()
                            }

                            // commit is asynchronous; running it now attaches the child before its
                            // view model is read, and the child must extend BaseFragment or the
                            // cast throws.
                            childFragmentManager.executePendingTransactions()
                            (fragment as BaseFragment).viewModel.bundle = fragArgs
                        }
                    } ?: throw Exception("Fragment should not be Null")
            } ?: throw IllegalArgumentException("Fragment should have a {FRAGMENT_CLASS_ARG} resource ID passed to arguments")

        return view
    }

    override fun onBackPressed() {
        // Only the first visible child gets the press; super runs only when no child is visible.
        childFragmentManager.fragments.forEach {
            if (it.isVisible) {
                (it as? BaseFragment)?.onBackPressed()
                return
            }
        }

        super.onBackPressed()
    }

    override fun scrollUp() {
        // Only the first visible child is told to scroll; with none visible nothing happens.
        childFragmentManager.fragments.forEach {
            if (it.isVisible) {
                (it as? BaseFragment)?.scrollUp()
                return
            }
        }
    }

    companion object {
        const val FRAGMENT_CLASS_ARG = "fragmentClass"
        const val FRAGMENT_ARGS = "fragArgs"
    }
}
