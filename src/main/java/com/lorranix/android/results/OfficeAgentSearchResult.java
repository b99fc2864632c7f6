/*
 * Shows the results of an office search (mode 1) or an agent search (any other mode) and lets the
 * user page, sort and open them. onCreate reads the criteria from the intent and either reuses a
 * Response cached in ValueStore or runs search(), which may first ask the user to pick one of
 * several matching addresses. showResults then opens a single hit straight in the web view screen,
 * or builds a list with a paging footer and starts a background thread that fetches row images.
 * The response, startIndex and sortType fields are shared by every step, and buildSearchParams
 * turns the current fields into the request map each time.
 */
package com.lorranix.android.results;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.adapters.AddressAdapter;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.Agent;
import com.lorranix.android.xml.AgentsList;
import com.lorranix.android.xml.Office;
import com.lorranix.android.xml.OfficeList;
import com.lorranix.android.xml.PropImagesPot;
import com.lorranix.android.xml.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Registered as the click listener of the footer's next-page button; the footer is built in
 * onCreate and reused by every list rebuild.
 */
public class OfficeAgentSearchResult extends BaseActivity2 implements android.view.View.OnClickListener
{
	/**
	 * Current result set. search replaces it, loadNextPage appends to its lists, and the adapter,
	 * footer and image queue read it; showError also checks whether it is null.
	 */
	private Response response = null;
	protected SearchApi searchClient = null;
	/**
	 * One-based index of the first result of the last page fetched; the sort dialog resets it to 1
	 * and loadNextPage advances it by resultSize.
	 */
	private int startIndex = 1;
	/**
	 * A value of -1 means no sort is sent, because buildSearchParams adds sortType only when it is
	 * above 0; the sort dialog sets 1, 2 or 3.
	 */
	private int sortType = -1;
	/**
	 * Page size: sent as resultsize, added to startIndex for the next page, and used as the upper
	 * limit in the footer label.
	 */
	private int resultSize = 10;
	/**
	 * Search criteria copied from intent extras in onCreate; getString returns null for a missing
	 * key, so these may be null and not just empty.
	 */
	String officeName = "", address = "";
	String latitude = "", longitude="";
	String firstName = "", lastName ="", street="", zip="", city="", state="", number="";
	ListView resultList = null;
	// 1 = office search, anything else = agent search
	int mode = 0;
	ResultsAdapter adapter = null;
	protected AlertDialog dialog = null;
	View footerView = null;
	TextView countText = null;
	Button nextPageButton = null;
	/**
	 * Image holders pushed on the UI thread by queueImages and popped by the loader thread, so the
	 * most recently queued row is fetched first.
	 */
	private Stack<PropImagesPot> imageStack = new Stack<PropImagesPot>();
	Thread imageThread = null;
	
	/**
	 * Shown when the server returns candidate addresses instead of results; nothing happens if the
	 * list is null or empty. Picking an entry reruns the search with that address, and Cancel
	 * leaves the screen because no result list has been built yet.
	 */
	private void showAddressDialog(Addresses addresses)
	{
		List<Address> addressList = (addresses != null) ? addresses.getAddressList() : null;
		int count = (addressList != null) ? addressList.size() : 0;
		if(count > 0)
		{
			View view = View.inflate(this, AppResources.LayoutIds.address_selection_screen, null);
			ListView lv = (ListView) view.findViewById(AppResources.Ids.addressList);
			lv.setAdapter(new AddressAdapter(addressList));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int index, long id)
				{
					Address address = (Address) arg0.getItemAtPosition(index);
					// The dialog field is assigned when the dialog is created below, before any
					// row can be tapped.
					dialog.cancel();
					// Clearing the coordinates keeps buildSearchParams from sending latitude and
					// longitude, so the request uses only the chosen address text.
					OfficeAgentSearchResult.this.latitude = "";
					OfficeAgentSearchResult.this.longitude = "";
					OfficeAgentSearchResult.this.address = address.toString();
					search(buildSearchParams());
				}
			});
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
			builder.setIcon(AppResources.Drawables.icon);
			builder.setTitle(AppResources.Strings.select_address);		
			builder.setView(view);
			builder.setCancelable(false);
			builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					OfficeAgentSearchResult.this.finish();
				}
			});
			dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Collects the image holder of every office or agent in the current response and starts the
	 * loader only when at least one was queued. Each call queues all items again, including those
	 * from earlier pages, because showResults calls it after every rebuild.
	 */
	private void queueImages()
	{
		 List list = null;
		 if(mode == 1)
		 {
			 OfficeList officeList = (response != null) ? response.getOffices() : null;
			 if(officeList != null) list = officeList.getOfficeList();
			 if(list != null)
			 {
				 for(Office office : (List<Office>) list)
				 {
					 PropImagesPot pot = office.getOfficeImages();
					 if(pot != null) imageStack.push(pot);
				 }
			 }
		 }
		 else
		 {
			 AgentsList agentsList = (response != null) ? response.getAgents() : null;
			 if(agentsList != null) list = agentsList.getList();
			 if(list != null)
			 {
				 for(Agent agent : (List<Agent>) list)
				 {
					 PropImagesPot pot = agent.getAgentImages();
					 if(pot != null) imageStack.push(pot);
				 }
			 }
		 }
		 if(!imageStack.empty()) startImageLoader();
	    }

	    /**
	     * Each call starts a new thread, and imageThread keeps only the latest one. The thread
	     * drains the stack, asks each holder for its first image at 170 scaled by
	     * ProjectUtil.scaleToDensity, and posts a list refresh whenever an image comes back. The
	     * refresh makes bindView ask the same holder again through its three-argument getImageAt.
	     */
	    private synchronized void startImageLoader()
	    {
	      imageThread = new Thread(new Runnable()
	      {
	        public void run()
	        {
	        	int size = ProjectUtil.scaleToDensity(170.0F);
	          while (OfficeAgentSearchResult.this.imageStack.size() > 0)
	          {
	        	 PropImagesPot out = null;
	        	 synchronized (OfficeAgentSearchResult.this.imageStack)
	        	 {
	        		 // Checked again inside the lock because another loader thread may have taken
	        		 // the last item between the size test and this pop.
	        		 if(!OfficeAgentSearchResult.this.imageStack.empty()) out = OfficeAgentSearchResult.this.imageStack.pop();
	        	 }
	        	 // A null here means the stack emptied under another thread, so this thread stops.
	        	 if(out == null) break;
	             if(out.getImageAt(0, size) != null)
	             {
	            runOnUiThread(new Runnable()
	            {
	              public void run()
	              {
	                // Adapter changes must be signalled on the main thread, so the refresh is
	                // posted there instead of being called from the loader thread.
	                OfficeAgentSearchResult.this.adapter.notifyDataSetChanged();
	              }
	            });
	             }
	          }
	        }
	      });
	      this.imageThread.start();
	    }
	    
	    /**
	     * Builds the sort choices: ascending and descending name, prefixed with the office or
	     * last-name string, plus Distance only when both coordinates are non-empty. sortMap turns
	     * the tapped label back into a code; for example, tapping the second label sets sortType
	     * to 2 and reruns the search from the first page.
	     */
	    private void showSortDialog()
	    {
	        String[] labels = null;
	        String prefix = this.getString((mode == 1) ? AppResources.Strings.office_str : AppResources.Strings.last_str);
	        final HashMap<String, Integer> sortMap = new HashMap<String, Integer>();
	        sortMap.put(prefix + this.getString(AppResources.Strings.name_asc), 1);
	        sortMap.put(prefix + this.getString(AppResources.Strings.name_desc), 2);
	        if(OfficeAgentSearchResult.this.latitude != null && OfficeAgentSearchResult.this.latitude.length() > 0 && OfficeAgentSearchResult.this.longitude != null && OfficeAgentSearchResult.this.longitude.length() > 0)
	        {
	            labels = new String[] { prefix + this.getString(AppResources.Strings.name_asc), prefix + this.getString(AppResources.Strings.name_desc), "Distance" };
	            sortMap.put("Distance", Integer.valueOf(3));
	        }
	        else
	        {
	            labels = new String[] { prefix + this.getString(AppResources.Strings.name_asc), prefix + this.getString(AppResources.Strings.name_desc) };
	        }
	        final String[] sortLabels = labels;
	        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
	        builder.setTitle(AppResources.Strings.sort_results);
	        builder.setItems(labels, new DialogInterface.OnClickListener()
	            {
	        	public void onClick(DialogInterface dialog, int item) 
	            {
	                dialog.cancel();
	                String label = sortLabels[item];
	                // The lookup is by label text, so each label in sortLabels needs a matching
	                // key in sortMap.
	                OfficeAgentSearchResult.this.sortType = ((Integer)sortMap.get(label)).intValue();
	                OfficeAgentSearchResult.this.startIndex = 1;
	                Map<String, Object> params = OfficeAgentSearchResult.this.buildSearchParams();
	                
	                // buildSearchParams already wrote startIndex, which is 1 at this point; this
	                // put writes the same value again.
	                params.put("startindex", 1);
	                search(params);
	            }
	            });
	        builder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener()
	            {
	        	public void onClick(DialogInterface dialog, int id)
	            {
	                dialog.cancel();
	            }
	            
	            });
	        
	        final AlertDialog alert = builder.create();
	        alert.show();
	        return;
	    }

	    /**
	     * Counts the entries in the current list by mode. With none, an error dialog is shown.
	     * With exactly one, its web URL opens in the search web view and this screen finishes.
	     * With more, the list screen is built, and each call rebuilds the layout, adapter and
	     * footer and queues images again.
	     */
	    private void showResults()
	    {
	        int count=0;
	        List list = null;
	        if(mode == 1)
	        {
	        	OfficeList officeList = (response != null) ? response.getOffices() : null;
	            if(officeList != null) list = officeList.getOfficeList();
	            if(list != null) count = list.size();
	            else count = 0;
	        }
	        else
	        {
	        	AgentsList agentsList = (response != null) ? response.getAgents() : null;
	            if(agentsList != null) list = agentsList.getList();
	            if(list != null) count = list.size();
	            else count = 0;
	        }
	        if(count == 0)
	        {
	            ProjectUtil.showErrorDialog(this.getString(AppResources.Strings.no_results), this, true);
	        }
	        else if(count == 1)
	        {
	        	String url = null;
	            if(mode == 1)
	            {
	            	OfficeList officeList = (response != null) ? response.getOffices() : null;
	                // A count of 1 was only reached through non-null officeList and list, so these
	                // calls cannot see null.
	                Office office = officeList.getOfficeList().get(0);
	            	url = office.getWebURL();
	            }
	            else
	            {
	            	AgentsList agentsList = (response != null) ? response.getAgents() : null;
	                Agent agent = agentsList.getList().get(0);
	            	url = agent.getWebURL();
	              }
	              if(url != null)
	              {
	                  Intent i = new Intent();
	                  i.setClassName(this, ProjectUtil.getSearchWebViewClass());
	                  i.putExtra("url", url);
	                  i.putExtra("popup", "true");
	                  i.putExtra("area", false);
	                  // The same flags are used by WebUrlClickListener when it opens a result.
	                  i.setFlags(67108864);
	                  this.startActivity(i);
	                  finish();
	              }
	          }
	        else
	        {
	        	setContentView(AppResources.LayoutIds.office_agent_list);
	            resultList = (ListView)findViewById(AppResources.Ids.resultList);
	            adapter = new ResultsAdapter(mode);
	            updateFooter();
	            // The footer is created once in onCreate, so after a rebuild it is still attached
	            // to the previous list; a view may have only one parent, so it is detached first.
	            if(footerView.getParent() != null) ((ViewGroup) footerView.getParent()).removeViewInLayout(footerView);
	            // The footer is added before setAdapter, an order that older releases of ListView
	            // require.
	            resultList.addFooterView(footerView);
	            resultList.setAdapter(adapter);
	            // A transparent cache colour hint keeps the list from painting a solid background
	            // behind rows while it scrolls.
	            resultList.setCacheColorHint(0);
	            resultList.setOnItemClickListener(new WebUrlClickListener());
	            queueImages();
	          }
	      }
	    
	    /**
	     * Requests the page after the current one; with startIndex 1 and resultSize 10, startindex
	     * 11 is sent. On a response without an error message, the new items and counts are added
	     * to the current response, startIndex moves on, the list is rebuilt by showResults, and it
	     * is scrolled to the first new entries.
	     */
	    private void loadNextPage()
	    {
	    	Map<String, Object> params = buildSearchParams();
	    	params.put("startindex", (startIndex+resultSize));
	    	new SearchBase(OfficeAgentSearchResult.this, 1, getString(AppResources.Strings.fetch_info))
	    	{
	    		// Holds only the newly fetched page and hides the activity's response field inside
	    		// this object.
	    		Response response = null;
	    		@Override
	    		protected void performSearch()
	    		{
	    			if(response != null)
					{
						com.lorranix.android.xml.Error error = response.getError();
						String desc = (error != null) ? error.getErrorMessage() : null;
						if(desc != null && desc.length() > 0)
						{
							OfficeAgentSearchResult.this.showError(desc);
						}
						else
						{
							if(OfficeAgentSearchResult.this.mode == 1)
							{
								OfficeList officeList = (response != null) ? response.getOffices() : null;
								if(officeList != null)
								{
									OfficeList currentList = (OfficeAgentSearchResult.this.response != null) ? OfficeAgentSearchResult.this.response.getOffices() : null;
									// Counts accumulate, so 10 shown plus 10 fetched gives 20;
									// updateFooter and getCount both read this value.
									currentList.setCount(currentList.getCount()+officeList.getCount());
									
									List<Office> currentOffice = currentList.getOfficeList();
									List<Office> newOffices = officeList.getOfficeList();
									// New entries are appended in place to the list the current
									// response already holds.
									if(newOffices != null) currentOffice.addAll(newOffices);
									
									officeList.setOfficeList(currentOffice);
									adapter.notifyDataSetChanged();
								}
							}
							else
							{
								AgentsList agentsList = (response != null) ? response.getAgents() : null;
								if(agentsList != null)
								{
									AgentsList currentList = (OfficeAgentSearchResult.this.response != null) ? OfficeAgentSearchResult.this.response.getAgents() : null;
									currentList.setCount(currentList.getCount()+agentsList.getCount());
									
									List<Agent> currentAgents = currentList.getList();
									List<Agent> newAgents = agentsList.getList();
									if(newAgents != null) currentAgents.addAll(newAgents);
									
									agentsList.setList(currentAgents);
									adapter.notifyDataSetChanged();
								}
							}
							// Advanced only after a successful merge, so a failed request leaves
							// the next attempt at the same index.
							startIndex += resultSize;
							showResults();
							// setSelection takes a zero-based position, so 11 after the first
							// extra page puts the list at the twelfth row.
							resultList.setSelection(startIndex);
						}
					}
	    		}
				
				@Override
				protected void performLoad()
				{
					// The endpoint follows the mode: office search for mode 1, agent search
					// otherwise.
					response = (OfficeAgentSearchResult.this.mode == 1) ? searchClient.performRequest("OfficeSearch.action", params) : searchClient.performRequest("AgentSearch.action", params);
				}
			}.start2();
	    }
	    
	    /**
	     * Keeps references to the current response's list and entries, taken when the adapter is
	     * built; showResults makes a new adapter on every rebuild.
	     */
	    class ResultsAdapter extends BaseAdapter
	    {
	      int mode;
	      AgentsList agentsList;
	      Bitmap agentPlaceholder;
	      Bitmap officePlaceholder;
	      OfficeList officeList;
	      List<Office> offices;
	      List<Agent> agents;
	      
	      ResultsAdapter(int mode)
	      {
	    	  this.mode = 0;
	    	  this.agentPlaceholder = null;
	    	  this.officePlaceholder = null;
	    	  this.officeList = null;
	    	  this.agentsList = null;
	    	  this.offices = null;
	    	  this.agents = null;
	    	  
	    	  this.mode = mode;
	          if(mode == 1)
	          {
	              this.officeList = (OfficeAgentSearchResult.this.response != null) ? OfficeAgentSearchResult.this.response.getOffices() : null;
	              this.offices = (this.officeList != null) ? this.officeList.getOfficeList() : null;
	              // Decoded once per adapter and used only for items that have no image holder.
	              officePlaceholder = BitmapFactory.decodeResource(OfficeAgentSearchResult.this.getResources(), AppResources.Drawables.no_office_photo);
	            }
	          else
	          {
	              this.agentsList = (OfficeAgentSearchResult.this.response != null) ? OfficeAgentSearchResult.this.response.getAgents() : null;
	              this.agents = (this.agentsList != null) ? this.agentsList.getList() : null;
	              agentPlaceholder = BitmapFactory.decodeResource(OfficeAgentSearchResult.this.getResources(), AppResources.Drawables.no_agent_photo);
	            }
	        }

	      /**
	       * Fills every view of a row, including its visibility, because recycled rows keep
	       * whatever state the last item set. An item with no image holder shows the placeholder,
	       * one whose image is not ready yet shows the downloading image and a progress bar, and
	       * one with an image shows it.
	       */
	      private void bindView(int position, View row)
	      {
	          ImageView photo = (ImageView)row.findViewById(AppResources.Ids.photo);
	          TextView distText = (TextView)row.findViewById(AppResources.Ids.distance);
	          TextView ln = (TextView)row.findViewById(AppResources.Ids.title1);
	          TextView fn = (TextView)row.findViewById(AppResources.Ids.title2);
	          TextView address = (TextView)row.findViewById(AppResources.Ids.address);
	          
	          String addressText = "";
	          String distance = null;
	          
	          Object data = null;
	          if(this.mode == 1)
	          {
	        	  // Office rows show only the name line; agent rows use the second line for the
	        	  // office name.
	        	  fn.setVisibility(View.GONE);
	              data = this.offices.get(position);
	              Office val = (data != null) ? (Office)data : null;
	              PropImagesPot officeImagePot = (val != null) ? val.getOfficeImages() : null;
	              Bitmap officeImage = (officeImagePot != null) ? officeImagePot.getImageAt(0, false, ProjectUtil.scaleToDensity(65.0F)) : null;
	              // The placeholder replaces only a missing holder; a holder that returns null
	              // leaves officeImage null, which selects the progress branch.
	              officeImage = (officeImagePot == null) ? this.officePlaceholder : officeImage;
	              
	              if(officeImage != null)
	              {
	                  row.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
	                  photo.setImageBitmap(officeImage);
	              }
	              else
	              {
	                  photo.setImageResource(AppResources.Drawables.downloading_new);
	                  row.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.VISIBLE);
	              }
	              distance = (val != null) ? val.getDistance() : null;
	              // The distance appears only when the item carries a non-empty value, which is
	              // usually the case for coordinate searches.
	              if(distance != null && distance.length() > 0)
	              {
	                  distText.setText(distance);
	                  distText.setVisibility(View.VISIBLE);
	              }
	              else distText.setVisibility(View.GONE);
	              ln.setText((val != null) ? val.getOfficeName() : "");
	              Address addr = (val != null) ? val.getAddress() : null;
	              addressText = (addr != null) ? addr.toString() : "";
	              
	            }
	          else
	            {
	        	  fn.setVisibility(View.VISIBLE);
	                data = this.agents.get(position);
	                Agent val = (data != null) ? (Agent)data : null;
	                PropImagesPot agentImagePot = (val != null) ? val.getAgentImages() : null;
	                Bitmap agentImage = (agentImagePot != null) ? agentImagePot.getImageAt(0,false, ProjectUtil.scaleToDensity(65.0F)) : null;
	                agentImage = (agentImagePot == null) ? this.agentPlaceholder : agentImage;
	                
	                if(agentImage != null)
	                {
	                    row.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.GONE);
	                    photo.setImageBitmap(agentImage);
	                  }
	                else
	                {
	                    photo.setImageResource(AppResources.Drawables.downloading_new);
	                    row.findViewById(AppResources.Ids.progressBarLayout).setVisibility(View.VISIBLE);
	                  }
	                distance = (val != null) ? val.getDistance() : null;
	                if(distance != null && distance.length() > 0)
	                    {
	                      distText.setText(distance);
	                      distText.setVisibility(View.VISIBLE);
	                    }
	                else
	                    {
	                      distText.setVisibility(View.GONE);
	                    }
	                ln.setText((val != null) ? val.getAgentName() : "");
	                fn.setText((val != null) ? val.getOfficeName() : "");
	                
	                Address addr = (val != null) ? val.getAddress() : null;
	                addressText = (addr != null) ? addr.toString() : "";
	            }
	          address.setText(addressText);
	          // The item is stored on the row because getItem returns null; WebUrlClickListener
	          // reads it back from the tag.
	          row.setTag(data);
	        }

	      /**
	       * Returns the count field of the list, which loadNextPage increases with each page, and
	       * not the list size.
	       */
	      @Override
	      public int getCount()
	      {
	    	  int count = 0;
	    	  if(mode == 1)
	    	  {
	    		  if(officeList != null) count = officeList.getCount(); 
	    	  }
	    	  else
	    	  {
	    		  if(agentsList != null) count = agentsList.getCount();
	    	  }
	    	  return count;
	      }

	      @Override
	      public Object getItem(int position)
	      {
	        // Rows are identified through their view tags, so no item or id is supplied here.
	        return(null);
	      }

	      @Override
	      public long getItemId(int position)
	      {
	        return(0L);
	      }

	      @Override
	      public View getView(int position, View convertView, ViewGroup parent)
	      {
	        // A recycled row is reused as it is, since bindView resets every view it touches.
	        View result = convertView;
	        if(result == null)
	        {
	          result = View.inflate(parent.getContext(), AppResources.LayoutIds.office_agent_list_item, null);
	        }
	        bindView(position, result);
	        return(result);
	      }
	    }

	    /**
	     * Builds a new map on each call from the current fields and skips any criterion that is
	     * null or empty. For example, an agent search with only a last name and no sort gives
	     * lName, resultsize 10, startindex 1 and showJSON false. Coordinates and address text can
	     * both be sent together.
	     */
	    protected Map<String, Object> buildSearchParams()
	    {
	    	Map<String, Object> params = new HashMap<String, Object>();
	    	if(latitude != null && latitude.length() > 0) params.put("latitude", latitude);
	    	if(longitude != null && longitude.length() > 0) params.put("longitude", longitude);
        
	    	if(mode == 1)
	    	{
	    		if(officeName != null && officeName.length() > 0) params.put("officename", officeName);
	    	}
	    	else
	    	{
	    		if(firstName != null && firstName.length() > 0) params.put("fName", firstName);
	    		if(lastName != null && lastName.length() > 0) params.put("lName", lastName);
	    	}
	    	if(address != null && address.length() > 0) params.put("address", address);
	    	
	    	if(number != null && number.length() > 0) params.put("number", number);
	    	if(street != null && street.length() > 0) params.put("street", street);
	    	if(zip != null && zip.length() > 0) params.put("zip", zip);
	    	if(city != null && city.length() > 0) params.put("city", city);
	    	if(state != null && state.length() > 0) params.put("state", state);
	    	params.put("resultsize", resultSize);
	    	params.put("startindex", startIndex);
	    	
	    	// The sort is sent only after the user picks one, because the field starts at -1.
	    	if(sortType > 0) params.put("sortType", sortType);
	    	params.put("showJSON", false);
	    	return params;
	    }
	    
	    /**
	     * With results already shown, a toast leaves them in place; with no response yet there is
	     * nothing to show, so the error dialog is used.
	     */
	    protected void showError(String msg)
	    {
	    	if(response != null)
	    	{
	    		Toast.makeText(OfficeAgentSearchResult.this, msg, Toast.LENGTH_LONG).show();
	    	}
	    	else
	    	{
	    		ProjectUtil.showErrorDialog(msg, this, true);
	    	}
	    	
	    }
	    /**
	     * Runs a search and adopts the response only when it carries no error message; if the
	     * request returns no response, nothing changes. A response with candidate addresses opens
	     * the picker, and otherwise the results are shown.
	     */
	    protected void search(Map<String, Object> params)
	    {
	    	new SearchBase(OfficeAgentSearchResult.this, 1, "Retrieving...")
	    	{
	    		Response response = null;
	    		@Override
	    		protected void performSearch()
	    		{
	    			if(response != null)
					{
						com.lorranix.android.xml.Error error = response.getError();
						String desc = (error != null) ? error.getErrorMessage() : null;
						if(desc != null && desc.length() > 0)
						{
							OfficeAgentSearchResult.this.showError(desc);
						}
						else
						{
							// Stored before showResults or the address dialog runs, because both
							// read the activity's field, not this local response.
							OfficeAgentSearchResult.this.response = response;
							Addresses addresses = (OfficeAgentSearchResult.this.response != null) ? OfficeAgentSearchResult.this.response.getAddresses() : null;
							if(addresses == null)
							{
								showResults();
							}
							else showAddressDialog(addresses);
						}
					}
	    		}
				
				@Override
				protected void performLoad()
				{
					response = (OfficeAgentSearchResult.this.mode == 1) ? searchClient.performRequest("OfficeSearch.action", params) : searchClient.performRequest("AgentSearch.action", params);
				}
			}.start2();
	    }

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu)
	    {
	      // Returning false hides the menu while a search is in progress, so sort and home cannot
	      // start during a request.
	      if(SearchBase.searchRunning) return false;
	      // Item ids 3 and 4 are the ones handleMenuItem switches on.
	      menu.add(0, 3, 4, "Sort results").setIcon(AppResources.Drawables.menu_sort);
	      menu.add(0, 4, 6, "Home").setIcon(AppResources.Drawables.menu_home);
	      
	      return true;
	    }
	    
	    /**
	     * Maps a menu id to its action and returns false for ids it does not know, so other items
	     * are left to the caller.
	     */
	    protected boolean handleMenuItem(int itemId)
	    {
	        switch(itemId)
	        {
	          case 3:
	            {
	              showSortDialog();
	              return(true);
	            }
	          case 4:
	        	  {
	        		  ProjectUtil.launchHome(this);
	        		  return true;
	        	  }
	          default:
	        	  {
	        		  return false;
	        	  }
	        }
	      }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	      return handleMenuItem(item.getItemId());
	    }

	    @Override
	    protected void onDestroy()
	    {
	      super.onDestroy();
	      this.finish();
	    }

	    @Override
	    public void onLowMemory()
	    {
	      super.onLowMemory();
	      Logger.log("LOW MEMORY CALLED");
	    }

	    @Override
	    public void onPause()
	    {
	      super.onPause();
	    }

	    @Override
	    public void onRestart()
	    {
	      super.onRestart();
	    }

	    @Override
	    public void onResume()
	    {
	      super.onResume();
	    }

	    @Override
	    public void onStart()
	    {
	      super.onStart();
	      // The session is set up on every start with a key from string resources; 1800000
	      // milliseconds lets a session resume within 30 minutes.
	      new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(AppResources.Strings.flurry_key));
	      FlurryAgent.onStartSession(this);
	    }

	    @Override
	    public void onStop()
	    {
	      super.onStop();
	      // Ends the session begun in onStart, so the two must stay paired.
	      FlurryAgent.onEndSession(this);
	    }

	    /**
	     * The next-page button appears only while fewer results are shown than exist, and it
	     * offers the smaller of the remaining count and resultSize. With 10 of 25 shown, 15
	     * remain, so it offers 10; with 20 shown it offers 5; with 25 shown it is hidden.
	     */
	    protected void updateFooter()
	    {
	    	int count=0;
	    	int totalCount=0;
	    	if(mode == 1)
	    	{
	    		OfficeList officeList = (response != null) ? response.getOffices() : null;
	            count = (officeList != null) ? officeList.getCount() : 0;
	            totalCount = (officeList != null) ? officeList.getTotalCount() : 0;
	    	}
	        else
	        {
	        	AgentsList agentsList = (response != null) ? response.getAgents() : null;
	        	count = (agentsList != null) ? agentsList.getCount() : 0;
	            totalCount = (agentsList != null) ? agentsList.getTotalCount() : 0;
	        }
	        if(count < totalCount)
	        {
	        	nextPageButton.setVisibility(View.VISIBLE);
	        	int total = totalCount-count;
	        	String str = "";
	        	if(total > resultSize)
	        	{
	        		str = " "+getString(AppResources.Strings.load_str)+" "+resultSize+" "+getString(AppResources.Strings.more_str);
	        	}
	        	else
	        	{
	        		str = " "+getString(AppResources.Strings.load_str)+" "+total+" "+getString(AppResources.Strings.more_str);
	        	}
	        	nextPageButton.setText(str);
	        }
	        else
	        {
		        nextPageButton.setVisibility(View.GONE);
	        }
	        if(count > 0)
	        {
	          	  // Shows the shown count and the server's total, for example viewing 20 of 25,
	          	  // and is hidden when nothing is shown.
	          	  countText.setText(" "+getString(AppResources.Strings.viewing_str)+" "+count+"  "+getString(AppResources.Strings.of_str)+" "+totalCount);
	          	  countText.setVisibility(View.VISIBLE);
	        }
	        else countText.setVisibility(View.GONE);
	      }

	    /**
	     * Opens the tapped row's web URL in the search web view and keeps this screen, so Back
	     * returns to the list. The footer view has no tag set here, so tapping it finds no item
	     * and opens nothing.
	     */
	    class WebUrlClickListener implements AdapterView.OnItemClickListener
	      {

	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
	          	String url = null;
	            if(mode == 1)
	            {
	            	Office office = (Office) view.getTag();
	            	url = office != null ? office.getWebURL() : null;
	            }
	            else
	            {
	            	Agent agent = (Agent) view.getTag();
	            	url = agent != null ? agent.getWebURL() : null;
	            }

	          if(url != null)
	          {
	            Intent i = new Intent();
	            i.setClassName(OfficeAgentSearchResult.this, ProjectUtil.getSearchWebViewClass());
	            i.putExtra("url", url);
	            i.putExtra("popup", "true");
	            i.putExtra("area", false);
	            i.setFlags(67108864);
	            startActivity(i);
	        	  }
	        }
	      }

	    public void onClick(View v)
	    {
	      // Only the next-page button registers this activity as its click listener, and that
	      // happens in onCreate.
	      if(v.getId() == AppResources.Ids.nextPageButton)
	        {
	    	  loadNextPage();
	        }
	      }

	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        // The footer and the criteria fields must be ready before search or showResults run,
	        // since updateFooter and buildSearchParams use them.
	        super.onCreate(savedInstanceState);
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        searchClient = SearchApi.peekInstance();
	        Bundle extras = this.getIntent().getExtras();
	        if(extras != null)
	        {
	            // A missing mode reads as 0, which selects agent search.
	            mode = extras.getInt("mode");
	            latitude = extras.getString("latitude");
	            longitude = extras.getString("longitude");
	            officeName = extras.getString("officename");
	            address = extras.getString("address");
	            firstName = extras.getString("fName");
	            lastName = extras.getString("lName");
	            street = extras.getString("street");
	            zip = extras.getString("zip");
	            city = extras.getString("city");
	            state = extras.getString("state");
	            number = extras.getString("number");
	          }
	        // Built once here and reused by every list rebuild through showResults.
	        footerView = View.inflate(this, AppResources.LayoutIds.search_list_footer, null);
	        countText = (TextView) footerView.findViewById(AppResources.Ids.countText);
	        nextPageButton = (Button) footerView.findViewById(AppResources.Ids.nextPageButton);
	        nextPageButton.setOnClickListener(this);
	        footerView.findViewById(AppResources.Ids.disclimerLogo).setVisibility(View.INVISIBLE);
	        footerView.findViewById(AppResources.Ids.courtesyText).setVisibility(View.INVISIBLE);
	        
	        String cacheKey = getIntent().getStringExtra("chacheParam");
	        // A Response cached under the key passed in the intent lets the screen show results
	        // without a new request.
	        response = (Response) ValueStore.getInstance().get(cacheKey);
	        
	        // Returns before any search when restartLoginIfKilled reports true.
	        if(ProjectUtil.restartLoginIfKilled(this)) return;
	        Map<String, Object> params = buildSearchParams();
	        
	        if(response == null) search(params);
	        else showResults();
	      }
}
