/*
 * Lets the user type an address and returns the typed text, plus any suggestion they picked, to
 * the calling activity. It first shows recent searches read from a local address database. Once
 * the input changes, each qualifying query is sent to a remote suggestion service, and the grouped
 * reply is shown in an expandable list. onCreate binds the views and builds the API service, and
 * onResume wires the listeners and the text stream. A picked child's Address is stored in the
 * input's tag, which returnResult reads into the result Intent. Every Rx subscription goes into
 * one CompositeDisposable, which is disposed in onDestroy.
 */
package com.lorranix.android.addons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.flurry.android.FlurryAgent
import com.lorranix.android.BaseActivity2
import com.lorranix.android.SAApplication
import com.lorranix.android.resources.R
import com.lorranix.android.retro.api2.SuggestionAPIService
import com.lorranix.android.retro.api2.service.suggester.SuggestionApiClient
import com.lorranix.android.retro.dao.suggester.Address
import com.lorranix.android.retro.dao.suggester.AddressDatabase
import com.lorranix.android.retro.dao.suggester.SearchType
import com.lorranix.android.retro.dao.suggester.SuggestionResponse
import com.lorranix.android.search.SearchBase
import com.lorranix.android.util.GpsManager
import com.lorranix.android.util.ProjectUtil
import java.util.concurrent.TimeUnit

@Suppress("FunctionName")
class SAAddressSuggesterActivity : BaseActivity2() {
    private var suggestionsAdapter: SuggestionsAdapter? = null
    private var recentAdapter: RecentSuggestionsAdapter? = null
    private lateinit var locationHelper: GpsManager
    /**
     * Glide request manager tied to this activity; both adapters use it to load the heading icon
     * of each group.
     */
    lateinit var imageLoader: RequestManager
        private set

    lateinit var addressInput: EditText
        private set
    lateinit var suggestionList: ExpandableListView
        private set
    private val childClickListener = ChildClickListener()
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private lateinit var apiService: SuggestionAPIService
    /**
     * Cached recent addresses. Null means they have not been read yet, so setupListeners starts a
     * database load instead of binding the cache directly.
     */
    var recentSearches: List<Address>? = null
    /**
     * setupListeners dereferences this with !!, so it must be found in onCreate before the first
     * onResume.
     */
    internal var clear: View? = null
    internal var search: View? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_sasearch_suggestion)

        // Assumes the application object is an SAApplication; any other application class makes
        // this cast throw.
        val locationClient = (application as SAApplication).locationClient
        locationHelper = GpsManager(locationClient)

        imageLoader = Glide.with(this)

        val client = SuggestionApiClient()
        apiService = client.getClient(applicationContext).create(SuggestionAPIService::class.java)

        suggestionList = findViewById<View>(R.id.suggestionList) as ExpandableListView
        // Hides the keyboard only when the user starts dragging the list, not while it flings or
        // settles. addressInput is assigned below, but this is only read once a scroll happens,
        // after onCreate has finished.
        suggestionList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    ProjectUtil.hideKeyboard(this@SAAddressSuggesterActivity,addressInput)
                }
            }

            override fun onScroll(absListView: AbsListView, i: Int, i1: Int, i2: Int) {

            }
        })
        suggestionList.setOnChildClickListener(childClickListener)
        addressInput = findViewById<View>(R.id.address) as EditText
        clear = findViewById(R.id.clear)
        // The focus listener that toggles the back arrow is attached only in onResume, so this
        // first focus does not pass through it.
        addressInput.requestFocus()
    }


    override fun onStart() {
        super.onStart()
        // configure session
        FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000.toLong()).build(this, getString(R.string.flurry_key)) // 30 minutes
        FlurryAgent.onStartSession(this)
    }

    override fun onStop() {
        super.onStop()
        FlurryAgent.onEndSession(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the click listeners are replaced each time and another
        // text-change subscription is added to disposables.
        setupListeners()
    }

    /**
     * Trimming means surrounding spaces neither count toward the length check nor change the query
     * that is sent.
     */
    private object TrimmedTextMapper : Function<CharSequence, String> {
        override fun apply(chars: CharSequence): String {
            return chars.toString().trim()
        }
    }

    /**
     * Only three or more characters pass, so "ab" is dropped and "abc" goes through; shorter input
     * leaves whatever list is bound untouched.
     */
    private object MinLengthFilter : Predicate<String> {
        override fun test( text: String): Boolean {
            return text.length > 2
        }
    }

    private fun setupListeners() {
        // performLoad fills recentSearches from the address DAO, and performSearch binds whatever
        // was loaded; start2 drives both in the silent loading mode.
        val recentFetcher = object : SearchBase(this@SAAddressSuggesterActivity, SILENT_LOADING_MODE) {
            override fun performSearch() {
                showRecentSearches()
            }

            override fun performLoad() {
                val dao = AddressDatabase.getDatabase(this@SAAddressSuggesterActivity).addressDAO()
                recentSearches = dao.allRecent
            }
        }

        // The database is only queried while the cache is empty; later resumes rebind the cached
        // list directly.
        if (recentSearches == null) {
            recentFetcher.start2()
        } else {
            showRecentSearches()
        }
        // Clearing also drops the tag, so a suggestion picked earlier is not returned alongside
        // the emptied text.
        clear!!.setOnClickListener { addressInput.setText(""); addressInput.tag = null }
        findViewById<View>(R.id.backArrow).setOnClickListener { returnResult() }
        addressInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> if (hasFocus)
            findViewById<View>(R.id.backArrow).visibility = View.VISIBLE
        else
        findViewById<View>(R.id.backArrow).visibility = View.INVISIBLE }
        addressInput.imeOptions = EditorInfo.IME_ACTION_GO
        // Returns false, so the event is not reported as consumed, even after GO has triggered
        // returnResult.
        addressInput.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_GO) returnResult(); false }
        search = findViewById(R.id.search)
        search!!.setOnClickListener { returnResult() }
        // Filter runs before debounce, so a value is sent only after 300 ms with no newer
        // qualifying text. Typing "main" and then deleting back to "ma" within 300 ms still
        // fetches "main", because "ma" never reaches debounce. Debounce emits on a background
        // scheduler, so observeOn main is needed before views are touched.
        disposables.add(com.jakewharton.rxbinding2.widget.RxTextView.textChanges(addressInput)
                .map(TrimmedTextMapper)
                .filter(MinLengthFilter)
                .debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<String> {
                    override fun accept( s: String) {
                        Log.d(TAG, "Getting Suggestions for:$s")
                        // The progress bar shown here is hidden again by showSuggestions, onError
                        // or onComplete.
                        findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
                        fetchSuggestions(s)
                    }
                }))

    }

    /**
     * Sets the input to the address's display text, stores the Address in the tag and finishes at
     * once. Returning true marks the click as handled.
     */
    private inner class ChildClickListener : ExpandableListView.OnChildClickListener {
        override fun onChildClick(elv: ExpandableListView, view: View, i: Int, j: Int, l: Long): Boolean {
            val adapter = elv.expandableListAdapter
            val address = adapter.getChild(i, j) as Address
            addressInput.setText(address.displayText)
            addressInput.tag = address
            returnResult()
            return true
        }

    }

    /**
     * Every group is expanded so its children show without tapping the headers.
     */
    private fun bindAdapter(adapter: BaseExpandableListAdapter) {
        suggestionList.setAdapter(adapter)
        for (i in 0 until adapter.groupCount) {
            suggestionList.expandGroup(i)
        }
    }

    private fun showSuggestions( suggestionResponse: SuggestionResponse) {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        suggestionList.visibility = View.VISIBLE
        Log.i(TAG, suggestionResponse.toString())
        // A reply with no search types keeps the previously bound adapter, either recents or an
        // earlier reply, on screen.
        if (suggestionResponse.searchTypes.isNullOrEmpty()) {
            return
        }
        suggestionsAdapter = SuggestionsAdapter(suggestionResponse)
        bindAdapter(suggestionsAdapter!!)
    }

    private fun showRecentSearches() {
        // Called before the database load has filled the cache, this binds nothing.
        if (recentSearches == null) {
            return
        }
        val adapter = RecentSuggestionsAdapter(recentSearches!!)
        this.recentAdapter = adapter
        bindAdapter(adapter)
    }

    private fun fetchSuggestions( input: String) {
        // Without a last known location, both coordinates are sent as empty strings.
        var latitude = ""
        var longitude = ""
        val lastKnownLocation = GpsManager.getLastLocation()
        if (lastKnownLocation != null) {
            latitude = lastKnownLocation.latitude.toString()
            longitude = lastKnownLocation.longitude.toString()
        }
        // The request runs on the io scheduler and its callbacks run on the main thread. An empty
        // Maybe ends in onComplete, which only hides the progress bar and leaves the list as it
        // was.
        disposables.add(apiService.getSuggestions(input, 5, latitude, longitude)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(object : io.reactivex.observers.DisposableMaybeObserver<SuggestionResponse>() {
                    override fun onSuccess(suggestionResponse: SuggestionResponse) {
                        suggestionList.visibility = View.VISIBLE
                        showSuggestions(suggestionResponse)
                    }

                    override fun onError(throwable: Throwable) {
                        // On failure the whole list is hidden, recents included, until the next
                        // successful reply.
                        suggestionList.visibility = View.GONE
                        findViewById<View>(R.id.progressBar).visibility = View.GONE
                        Log.e(TAG, "Getting suggestion", throwable)
                    }

                    override fun onComplete() {
                        findViewById<View>(R.id.progressBar).visibility = View.GONE
                    }
                }))
    }

    /**
     * returnResult sets RESULT_OK and calls finish, so pressing back also hands the current text
     * and any picked suggestion to the caller.
     */
    override fun onBackPressed() {
        returnResult()
        super.onBackPressed()
    }

    /**
     * Result extras are "input_address", the raw input text, and "suggestion_address", the tagged
     * Address. The latter is null when nothing was picked or the input was cleared.
     */
    private fun returnResult() {
        val input = addressInput.text
        val tag = addressInput.tag
        val selectedAddress: Address? = tag as? Address
        val returnIntent = Intent()
        returnIntent.putExtra("input_address", input.toString())
        returnIntent.putExtra("suggestion_address", selectedAddress)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels pending debounced queries and network calls, so their callbacks do not
        // reach views after destroy.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * Groups are the reply's searchTypes in order, and each group's children are the suggestions
     * map entry keyed by that group's searchType value. Both must be non-null, and the map needs a
     * key for every group, or getValue throws.
     */
    private inner class SuggestionsAdapter( private val suggestionResponse: SuggestionResponse) : BaseExpandableListAdapter() {
        override fun getChild(i: Int, j: Int): Any {
            return getSuggestionAddress(i, j)
        }

        override fun getChildId(i: Int, j: Int): Long {
            return 0
        }

        override fun getChildView(i: Int, j: Int, b: Boolean, convertView: View?, viewGroup: ViewGroup): View {
            var view: View? = convertView
            if (view == null) {
                view = View.inflate(this@SAAddressSuggesterActivity, R.layout.sa_search_suggestion_item, null)
            }
            val address = getSuggestionAddress(i, j)
            val title = view!!.findViewById<View>(R.id.displayAddress) as TextView
            val subTitle = view.findViewById<View>(R.id.displayAddress2) as TextView
            title.text = address.displayLine1
            subTitle.text = address.displayLine2
            return view
        }

        override fun getChildrenCount(i: Int): Int {
            val searchType = suggestionResponse.searchTypes!![i] ?: return -1
            return suggestionResponse.suggestions!!.getValue(searchType.searchType).size
        }

        override fun getGroup(i: Int): Any {
            return getSearchTypeAt(i)
        }

        override fun getGroupCount(): Int {
            return suggestionResponse.searchTypes!!.size
        }

        override fun getGroupId(i: Int): Long {
            return 0
        }

        override fun getGroupView(i: Int, b: Boolean, convertView: View?, viewGroup: ViewGroup): View {
            var view: View? = convertView
            if (view == null) {
                view = View.inflate(this@SAAddressSuggesterActivity, R.layout.sa_search_suggestion_headings, null)
            }
            val searchType = getSearchTypeAt(i)
            val txt = view!!.findViewById<View>(R.id.headingTxt) as TextView
            val imageView = view.findViewById<View>(R.id.headingIcon) as ImageView
            txt.text = searchType.displayText
            // Each group heading's icon comes from the search type's icon field, loaded through
            // Glide.
            imageLoader.load(searchType.icon).into(imageView)
            return view
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(i: Int, j: Int): Boolean {
            return true
        }

        /**
         * For example, group 1 whose searchType is X and child 2 resolve to suggestions[X][2].
         */
        private fun getSuggestionAddress( i: Int,  j: Int): Address {
            val searchType = getSearchTypeAt(i).searchType
            val suggestions = suggestionResponse.suggestions!!
            val filteredSuggestions = suggestions.getValue(searchType)
            return filteredSuggestions[j]
        }

        private fun getSearchTypeAt( i: Int): SearchType {
            return suggestionResponse.searchTypes!![i]
        }
    }

    /**
     * Shows one group titled with the recent-search string, and every recent address is a child of
     * it, so the group index is ignored throughout.
     */
    private inner class RecentSuggestionsAdapter( private val recentSuggestions: List<Address>) : BaseExpandableListAdapter() {

        override fun getChild(i: Int, j: Int): Any {
            return getRecentAddress(i, j)
        }

        override fun getChildId(i: Int, j: Int): Long {
            return 0
        }

        override fun getChildView(i: Int, j: Int, b: Boolean, convertView: View?, viewGroup: ViewGroup?): View {
            var view: View? = convertView
            if (view == null) {
                view = View.inflate(this@SAAddressSuggesterActivity, R.layout.sa_search_suggestion_item, null)
            }
            val address = getRecentAddress(i, j)
            val title = view!!.findViewById<View>(R.id.displayAddress) as TextView
            val subTitle = view.findViewById<View>(R.id.displayAddress2) as TextView
            title.text = address.displayLine1
            subTitle.text = address.displayLine2
            return view
        }

        override fun getChildrenCount(i: Int): Int {
            return recentSuggestions.size
        }

        override fun getGroup(i: Int): Any {
            return getGroupTitle(i)
        }

        override fun getGroupCount(): Int {
            return 1
        }

        override fun getGroupId(i: Int): Long {
            return 0
        }

        override fun getGroupView(i: Int, b: Boolean, convertView: View?, viewGroup: ViewGroup?): View {
            var view: View? = convertView
            if (view == null) {
                view = View.inflate(this@SAAddressSuggesterActivity, R.layout.sa_search_suggestion_headings, null)
            }
            val txt = view!!.findViewById<View>(R.id.headingTxt) as TextView
            val imageView = view.findViewById<View>(R.id.headingIcon) as ImageView
            txt.text = getGroupTitle(i)
            // Unlike server groups, the recent group always uses the bundled savedsearch drawable
            // as its icon.
            imageLoader.load(R.drawable.savedsearch).into(imageView)
            return view
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(i: Int, j: Int): Boolean {
            return true
        }

        /**
         * The position is ignored because there is only ever one group.
         */
        private fun getGroupTitle( position: Int): String {
            return getString(R.string.recent_search)
        }

        private fun getRecentAddress( groupPosition: Int,  childPosition: Int): Address {
            return recentSuggestions[childPosition]
        }

    }

    companion object {
        private const val TAG = "SAAddressSuggester"
        private const val SILENT_LOADING_MODE = 2
    }
}
