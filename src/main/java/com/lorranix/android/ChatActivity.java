package com.lorranix.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorranix.android.listing.Listing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.resources.R;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.ContactInfo;

/**
 * The chat with an agent. Started as "ChatActivity" by a contact sheet's chat option, with
 * "chacheParam", the ValueStore key of the listing asked about ("details") or of the brand whose
 * contact it is ("branding"), and as "AgentChatActivity" by the home menu's CHAT_LOGIN item, with
 * no extras (the app's brand). The app holds no chat protocol and its server no chat service, so
 * the screen shows whom the chat is with: the contact's name and company, and the listing's address.
 */
public class ChatActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_screen);
		setupHeaderBar(false);
		String key = getIntent().getStringExtra("chacheParam");
		Object cached = (key != null) ? ValueStore.getInstance().get(key) : null;
		Listing listing = (cached instanceof Listing) ? (Listing) cached : null;
		AppConfig2 brand = (cached instanceof AppConfig2) ? (AppConfig2) cached : (listing != null) ? listing.getSource() : null;
		if (brand == null) {
			brand = branding;
		}
		ContactInfo contact = (brand != null) ? brand.getContactInfo() : null;
		String name = (contact != null) ? contact.getName() : null;
		((TextView) findViewById(R.id.agentName)).setText((name != null) ? name : (brand != null) ? brand.getBrandName() : null);
		TextView company = (TextView) findViewById(R.id.subText);
		company.setText((contact != null) ? contact.getCompanyName() : null);
		TextView address = (TextView) findViewById(R.id.address);
		address.setText((listing != null) ? listing.getFullAddress() : null);
		address.setVisibility((listing != null) ? View.VISIBLE : View.GONE);
	}
}
