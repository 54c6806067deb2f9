/*
 * A fragment base that inflates the subclass layout and calls lazyLoad once per view, on the first
 * resume. The flag is cleared when the view is destroyed, so a rebuilt view loads again.
 */
package com.qc.piano.hzqj.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.activity.stack.AgreementDialog

abstract class BaseFragment : Fragment() {
    abstract fun getLayoutId(): Int
    abstract fun lazyLoad()

    private var loaded: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached to the container here, because the fragment manager adds it.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loaded = false
    }

    override fun onResume() {
        super.onResume()
        // Example: the first resume calls lazyLoad, and a later pause and resume skips it. After
        // onDestroyView and a new view, the next resume calls it again.
        if (!loaded) {
            loaded = true
            lazyLoad()
        }
    }

    fun setupTopBar(rlTop: View, isDark: Boolean) {
        // requireActivity throws if the fragment is not attached, so this must be called only
        // while it is.
        AgreementDialog.applyTopBarInset(requireActivity(), rlTop)
        AgreementDialog.applyStatusBarMode(requireActivity(), isDark)
    }

}
