package com.obvalin.structure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obvalin.dialog.lifecycleActivity
import java.lang.reflect.Field

/**
 * BaseFragment: Fragment class having common methods used in most of the fragments
 * Contains the common methods among all the fragments
 */
abstract class BaseFragment : Fragment() {
    protected abstract val contentView: Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(contentView, container, false)
    }

    /**
     * Method used to perform view initialization, views init and listeners
     *
     * @param parentView root view of the fragment layout
     */
    protected abstract fun init(parentView: View)

    /**
     * Method used to perform rendering and initialization specific to the fragment
     *
     * @param savedInstanceState data bundle received
     */
    protected abstract fun render(savedInstanceState: Bundle?)

    /**
     * Called after the view is created, using this initialisation and rendering of fragment can be done
     *
     * @param parentView           root view of the layout
     * @param savedInstanceState   bundle passes in case of data passing
     */
    override fun onViewCreated(parentView: View, savedInstanceState: Bundle?) {
        // init runs on the inflated root before render, so views are bound before any saved state
        // is applied.
        init(parentView)
        render(savedInstanceState)
        // Assumes every host activity extends BaseActivity; any other host, or a detached
        // fragment, throws here after init and render have already run.
        val parentActivity = lifecycleActivity as BaseActivity?
        parentActivity!!.onFragmentInitialized()
    }


    override fun onDetach() {
        super.onDetach()
        try {
            // Clears the fragment's child fragment manager through reflection when it detaches. If
            // the field name is not present in the fragment library in use, the exception is
            // rethrown and the app crashes on every detach.
            val childFragMan: Field = Fragment::class.java.getDeclaredField("mChildFragmentManager")
            childFragMan.setAccessible(true)
            childFragMan.set(this, null)

        } catch (e: NoSuchFieldException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }

    }
}
