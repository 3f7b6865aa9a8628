/*
 * Shows a list of template strings passed in the launching intent and filters it live as the user
 * types into a SearchView. onCreate copies the "templates_array" extra into two lists.
 * templateList keeps the full set, while searchList is the list handed to TemplatesAdapter. Each
 * query change rebuilds searchList in place from templateList and notifies the adapter. The back
 * control closes the screen.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.TemplatesAdapter
import com.obvalin.appdata.Restring
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.UiManager
import com.obvalin.utility.Utils
import java.util.Locale

class SearchTemplateActivity : BaseActivity(), SearchView.OnQueryTextListener, View.OnClickListener {
    private var templatesAdapter: TemplatesAdapter? = null
    /**
     * This is the same list object the adapter holds, so filtering must clear and refill it rather
     * than assign a new list, or the adapter would keep showing old rows.
     */
    private val searchList = ArrayList<String>()
    /**
     * Unfiltered copy of every template, filled only in onCreate, so each query is matched against
     * the full set rather than the previous result.
     */
    private val templateList = ArrayList<String>()
    private val iBack = com.truckfix.driver.R.id.llBack

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_template)
        // A missing extras bundle throws here, while a missing array leaves both lists empty and
        // the list shows no rows.
        val templateArray = intent.extras!!["templates_array"] as Array<String>?
        templateArray?.forEach {
            searchList.add(it)
            templateList.add(it)
        }
        val searchView: SearchView = findViewById(R.id.searchView)
        // Only in dark mode are the SearchView's inner text and hint recolored.
        if (UiManager.isDarkModeEnabled()) {
            val searchTextView: EditText = searchView.findViewById(R.id.search_src_text)
            searchTextView.setTextColor(resources.getColor(R.color.text_color))
            searchTextView.setHintTextColor(resources.getColor(R.color.text_color_30))
        }

        searchView.queryHint = Restring.getString(this, R.string.search_template)
        // search_plate is the SearchView's query background, and making it transparent removes its
        // default underline.
        val searchViewUnderline: View = searchView.findViewById(R.id.search_plate)
        searchViewUnderline.setBackgroundResource(R.color.transparent)

        val rvTemplate: RecyclerView = findViewById(R.id.rvTemplate)
        rvTemplate.layoutManager = LinearLayoutManager(this)
        templatesAdapter = TemplatesAdapter(this, searchList)
        rvTemplate.adapter = templatesAdapter
        searchView.setOnQueryTextListener(this)
        Utils.setOnClickListener(this, findViewById(iBack))
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        searchList.clear()
        for (template in templateList) {
            // Case-insensitive substring match in the default locale, so typing "oil" keeps "Oil
            // Change", and empty text matches every template and restores the full list.
            if (template.lowercase(Locale.getDefault()).contains(newText.lowercase(Locale.getDefault()))) {
                searchList.add(template)
            }
        }
        templatesAdapter!!.notifyDataSetChanged()
        // Returning false leaves the SearchView free to apply its own default handling as well.
        return false
    }

    override fun onClick(v: View) {
        // The clicked view is passed so the soft keyboard is hidden as the screen closes.
        finish()
        Utils.hideSoftKeyboard(this, v)
    }
}
