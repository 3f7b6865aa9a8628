/*
 * Shows the images passed in by intent in a swipeable pager, with a caption field on each page,
 * and returns the same items with their captions attached. onCreate reads the items and the
 * "required" flag, builds one EditImageFragment per item (or reuses one the system restored), and
 * gives them to ImageSlideAdapter by position. On send, onClick walks the fragments in order and
 * reads each caption. If captions are required and one is blank, it jumps to that page and returns
 * without a result; otherwise it finishes with RESULT_OK and the captioned list. The fragments
 * list is shared by the adapter's factory lambda and onClick, so both work on the same instances.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.ImageListItem
import com.obvalin.plugin.ZoomOutPageTransformer
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

class EditImageActivity : BaseActivity(), View.OnClickListener {

    private lateinit var imageListItems: ArrayList<ImageListItem>
    private lateinit var viewPager: ViewPager2
    /**
     * The back id comes from com.truckfix.driver.R, while the send id and the layout come from
     * com.obvalin.R; onClick matches against these two stored values.
     */
    private val iBack = com.truckfix.driver.R.id.llBack
    private val iSend = R.id.fabSend
    private var fabSend: FloatingActionButton? = null
    private var isCaptionMandatory: Boolean = false
    /**
     * Holds one fragment per item, at the same index as imageListItems.
     */
    private val fragments: ArrayList<EditImageFragment> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_image)

        viewPager = findViewById(R.id.pagerImages)
        val llBack = findViewById<LinearLayout>(iBack)
        // The launching intent must carry extras, or the !! throws; a missing "required" key
        // counts as false.
        isCaptionMandatory = intent.extras!!.getBoolean("required", false)

        imageListItems = intent.getParcelableArrayListExtra("image_list_items") ?: ArrayList()

        // finish() only schedules closing, so onCreate continues and sets up a pager with zero
        // pages.
        if (imageListItems.isEmpty())
            finish()

        // Pages the system restored after a configuration change are taken over (the pager tags
        // each page "f" and its position), so their captions are the ones read on send.
        imageListItems.forEachIndexed { i, obj ->
            fragments.add(supportFragmentManager.findFragmentByTag("f$i") as? EditImageFragment ?: EditImageFragment(obj))
        }

        viewPager.setPageTransformer(ZoomOutPageTransformer())
        // With a limit of 4, the pages up to four positions on either side of the current one are
        // created ahead of time, so their caption fields exist before send.
        viewPager.offscreenPageLimit = 4
        // The adapter never builds fragments itself; createFragment returns the prebuilt entry at
        // that position.
        viewPager.adapter = ImageSlideAdapter(this, imageListItems.size) { position -> fragments[position] }

        Utils.setOnClickListener(this, llBack, findViewById<View>(iSend))
    }

    override fun onClick(v: View) {
        when (v.id) {
            iBack -> finish()

            iSend -> {
                val intent = Intent()
                val imagesList = ArrayList<ImageListItem>()
                Utils.hideSoftKeyboard(this)

                // Pages are checked in order and the first blank one stops the loop. For example,
                // with required set and captions "a", "", "b", the loop scrolls to page 1 and
                // returns, after already giving page 0's item its caption.
                fragments.forEachIndexed { index, editImageFragment ->
                    val imageListItem = editImageFragment.imageListItem
                    // etCaption is null until a page has created its view; a missing field is
                    // read as an empty caption.
                    val captions = editImageFragment.etCaption?.text?.toString()?.trim { it <= ' ' } ?: ""

                    // Stop at the first page with a missing caption when captions are required
                    if (isCaptionMandatory && Utils.isEmpty(captions)) {
                        viewPager.setCurrentItem(index, true)
                        if (editImageFragment.etCaption != null) {
                            editImageFragment.etCaption?.requestFocus()
                            Utils.showSoftKeyboard(this)
                        }
                        val msg = Restring.getString(this, R.string.add_a_caption)
                        // The snackbar anchors to the caption field, or to the currently focused
                        // view if that page has no view yet.
                        Utils.snackBar(this, msg, editImageFragment.etCaption ?: currentFocus, 0)
                        return
                    } else {
                        imageListItem.caption = Utils.assign(captions)
                        imagesList.add(imageListItem)
                    }
                }

                // The result uses the same key as the input extra, so the caller reads it the way
                // it sent it.
                intent.putParcelableArrayListExtra("image_list_items", imagesList)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * Keeps its item in its arguments, so the system can rebuild it after a configuration change.
     */
    class EditImageFragment() : Fragment() {
        constructor(imageListItem: ImageListItem) : this() {
            // The item is stored under the key that the imageListItem getter reads back.
            arguments = Bundle().apply { putParcelable("image_list_item", imageListItem) }
        }

        /**
         * The item is read from the arguments on every access, and this throws if the arguments or
         * the item are absent.
         */
        val imageListItem: ImageListItem get() = requireArguments().getParcelable("image_list_item")!!
        var caption: String = ""
        /**
         * Set in onCreateView, so it stays null for a page whose view has never been created.
         */
        var etCaption: EditText? = null
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.edit_image_item, container, false)
            val imageView = view.findViewById<ImageView>(R.id.ivImage)
            etCaption = view.findViewById(R.id.etCaptions)

            etCaption!!.hint = Restring.getString(context, R.string.add_a_caption)

            val imageUrl = Utils.assign(imageListItem.imageUrl, imageListItem.serverUrl)
            PicassoUtils.loadImage(imageUrl, imageView, null)
            return view
        }
    }

    /**
     * Holds only the page count and a factory; the factory decides which fragment is shown at each
     * position.
     */
    class ImageSlideAdapter(fragmentActivity: FragmentActivity, private val listSize: Int, val createFrag: (Int) -> Fragment) : FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount(): Int {
            return listSize
        }

        override fun createFragment(position: Int): Fragment {
            return createFrag(position)
        }
    }
}
