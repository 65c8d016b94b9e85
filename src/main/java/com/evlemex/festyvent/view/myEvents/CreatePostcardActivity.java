/*
 * Builds a postcard grid of up to nine cells for the event and user read from sticky EventBus
 * events, then lets the user change cells and share the rendered card. onCreate assembles
 * candidate squares from the lineups the user attends (artist names, performance and artist
 * images, and device gallery photos) and renderGrid draws them. Tapping a cell records it in
 * tempClickedImage and slides up a panel. A panel choice, or a photo from the system picture
 * chooser via onActivityResult, goes through setSelectedPicture into that cell. Sharing posts a
 * byte stream of the postcard view on EventBus, and subscribers registered between onStart and
 * onStop react to the upload results.
 */
package com.evlemex.festyvent.view.myEvents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.model.event.Artist;
import com.evlemex.festyvent.model.event.Artists;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.model.event.Lineup;
import com.evlemex.festyvent.model.event.Performances;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.postcard.PostcardSquare;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.ActionCancelOk;
import com.evlemex.festyvent.tools.MMShareActivity;
import com.evlemex.festyvent.tools.PhotoGalleryLookup;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.PostPostcard;
import com.evlemex.festyvent.tools.bus.PostPostcardEmail;
import com.evlemex.festyvent.tools.bus.PostPostcardTwitter;
import com.evlemex.festyvent.tools.bus.PostcardEmailUploadSuccess;
import com.evlemex.festyvent.tools.bus.PostcardShareFailed;
import com.evlemex.festyvent.tools.bus.PostcardShareSuccess;
import com.evlemex.festyvent.tools.bus.PostcardTwitterUploadSuccess;
import com.evlemex.festyvent.tools.bus.SoundcloudUrlSelected;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.individualViews.DistancesPanel;
import com.evlemex.festyvent.view.individualViews.PostcardArtistsPanel;
import com.evlemex.festyvent.view.individualViews.SharePopUp;
import com.evlemex.festyvent.view.individualViews.UriTextImage;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.ProfilePictureView;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Inherits instagramShare, twitterShare and emailShare from MMShareActivity, since this class
 * calls them without declaring them; it also acts as the click listener for every grid cell and
 * button.
 */
public class CreatePostcardActivity extends MMShareActivity implements View.OnClickListener {
	private static final String PERMISSION = "publish_actions";
	/**
	 * Request code passed to startActivityForResult for the picture chooser and matched again in
	 * onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1002;
	private Context context;
	private ImageView background,close;
	private Button generateNew,share;
	private RelativeLayout postcardHolder;
	private LinearLayout eventLogo;
	private Text eventLogoText;
	private ImageView eventLogoImage;
	private ProfilePictureView profileImage;
	private PostcardArtistsPanel artistsPanel;
	private GridLayout gridView;
	/**
	 * Sent with every share post; getSoundcloudUrls may set it, onCreate turns a remaining null
	 * into "", and a SoundcloudUrlSelected event replaces it.
	 */
	private String currentSoundcloudUrl=null;
	/**
	 * Created only for Twitter and email shares; the share result subscribers dismiss it.
	 */
	ProgressDialog pd; 
	/**
	 * Kept as strings for Color.parseColor; secondaryColor falls back to primaryColor when the
	 * theme gives none.
	 */
	private String secondaryColor,primaryColor;
	private SingleEvent myEvent;
	private ServerUser myUser;
	private boolean artistsPanelVisible=false;
	private ImageView optionalImage,customImage;
	/**
	 * Target cell for setSelectedPicture, set on each cell tap or looked up again by view id after
	 * recreation.
	 */
	private UriTextImage tempClickedImage;
	private ArrayList<PostcardSquare> postcardSquares;
	/**
	 * Snapshot of every cell's model keyed by grid child view id, taken just before the chooser
	 * opens; when it is non-null, onSaveInstanceState writes it out.
	 */
	private Map<Integer,PostcardSquare> preservedState;
	private ArrayList<String> allSoundcloudUrls;
	/**
	 * Candidate lists handed to the panel on each cell tap; lsGalleryImages stays null when
	 * storage read permission is not granted.
	 */
	private List<PostcardSquare> lsImageSquares,lsArtistsSquares,lsGalleryImages;
	/**
	 * Holds the view id of the tapped cell, so findViewById can recover that cell after
	 * recreation.
	 */
	private int lastClickedPosition=0;
	private boolean permissionRequested=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.create_postcard);
		context=CreatePostcardActivity.this;
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Creating a postcard");
		params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "POSTCARD");
		FirebaseAnalytics.getInstance(this).logEvent("CREATE_POSTCARD", params);
		FlurryAgent.logEvent("Creating a postcard");
		// Both models must already have been posted as sticky events by an earlier screen; when
		// the event is missing, no views are bound and no listeners are set.
		myEvent=EventBus.getDefault().getStickyEvent(SingleEvent.class);
		myUser=EventBus.getDefault().getStickyEvent(ServerUser.class);
		if (myEvent!=null) {
			// An empty or missing primary colour falls back to the PINK resource written as ARGB
			// hex, for example 0xFFE91E63 becomes "#ffe91e63", which parseColor reads as
			// #AARRGGBB.
			if (myEvent.getTheme()!=null&&myEvent.getTheme().getPrimaryColour()!=null&&!myEvent.getTheme().getPrimaryColour().equals("")) {
				primaryColor=myEvent.getTheme().getPrimaryColour();
	}
			else
				primaryColor="#"+Integer.toHexString(getResources().getColor(R.color.PINK));
			if (myEvent.getTheme()!=null&&myEvent.getTheme().getSecondaryColour()!=null&&!myEvent.getTheme().getSecondaryColour().equals("")) 
			{
				secondaryColor=myEvent.getTheme().getSecondaryColour();
			}
			else
				secondaryColor=primaryColor;
			postcardSquares=getSquares();
			generateNew=(Button)findViewById(R.id.create_postcard_generate_new_button);
			share=(Button)findViewById(R.id.create_postcard_share_button);
			background=(ImageView)findViewById(R.id.create_postcard_background_image);
			postcardHolder=(RelativeLayout)findViewById(R.id.create_postcard_grid_holders);
			close=(ImageView)findViewById(R.id.create_postcard_close);
			eventLogo=(LinearLayout)findViewById(R.id.create_postcard_event_logo);
			eventLogoText=(Text)findViewById(R.id.create_postcard_event_logo_text);
			eventLogoImage=(ImageView)findViewById(R.id.create_postcard_event_logo_img);
			profileImage=(ProfilePictureView)findViewById(R.id.create_postcard_profile_img);
			artistsPanel=(PostcardArtistsPanel)findViewById(R.id.create_postcard_artists_panel);
			gridView=(GridLayout)findViewById(R.id.create_postcard_grid_view);
			optionalImage=(ImageView)findViewById(R.id.create_postcard_optional_prof_img);
			customImage=(ImageView)findViewById(R.id.postcard_custom_image);
			profileImage.setPresetSize(ProfilePictureView.CUSTOM);
			// These lines read the theme directly rather than the resolved colour fields, so
			// without a theme the buttons and logo bar keep their layout colours.
			if (myEvent.getTheme()!=null && myEvent.getTheme().getSecondaryColour()!=null && !myEvent.getTheme().getSecondaryColour().equals(""))
				generateNew.setBackgroundColor(Color.parseColor(myEvent.getTheme().getSecondaryColour()));
			else if (myEvent.getTheme()!=null && myEvent.getTheme().getPrimaryColour()!=null) {
				generateNew.setBackgroundColor(Color.parseColor(myEvent.getTheme().getPrimaryColour()));
			}
			if (myEvent.getTheme()!=null && myEvent.getTheme().getPrimaryColour()!=null)
				{
				share.setBackgroundColor(Color.parseColor(myEvent.getTheme().getPrimaryColour()));
				eventLogo.setBackgroundColor(Color.parseColor(myEvent.getTheme().getPrimaryColour()));
				}
			// A configured custom postcard image overrides the string resource; any non-empty path
			// replaces both the event logo image and its text.
			String customPath = getString(R.string.customPostcardImage);
			final AppConfigurations conf = Utils.getConf();
			if (conf!=null) {
				if (conf.customPostcardImage!=null)
					customPath=conf.customPostcardImage;
			}
			if (!customPath.equals("")) {
				CustomImageWrapper.displayImage(customPath, customImage);
				eventLogoImage.setVisibility(View.GONE);
				eventLogoText.setVisibility(View.GONE);
				customImage.setVisibility(View.VISIBLE);
			}

			else
			{
				customImage.setVisibility(View.GONE);
				// A one-character image string counts as absent, which hides the logo image.
				if (myEvent.getImageString()!=null&&myEvent.getImageString().length()>1) {
					CustomImageWrapper.displayImage(myEvent.getImageString(), eventLogoImage);
				}
				else eventLogoImage.setVisibility(View.GONE);
			}
			eventLogoText.setText(myEvent.getName());
			if (myEvent.getTheme()!=null && myEvent.getTheme().getTextColour()!=null) {
				share.setTextColor(Color.parseColor(myEvent.getTheme().getTextColour()));
				generateNew.setTextColor(Color.parseColor(myEvent.getTheme().getTextColour()));
				eventLogoText.setTextColor(Color.parseColor(myEvent.getTheme().getTextColour()));
				// MULTIPLY tints the close icon's drawable with the theme text colour.
				close.getDrawable().setColorFilter(Color.parseColor(myEvent.getTheme().getTextColour()), PorterDuff.Mode.MULTIPLY);
			}	
			// Draws a fresh shuffled grid first; restored state below then redraws every cell with
			// the content it had before the activity was recreated.
			renderGrid(postcardSquares);
			// Recreated while the picture chooser was open: the grid and the tapped cell come back,
			// so the picked photo still lands in that cell.
			if (savedInstanceState!=null && savedInstanceState.getSerializable("preservedState")!=null) {
				preservedState=(Map<Integer,PostcardSquare>)savedInstanceState.getSerializable("preservedState");
				ArrayList<PostcardSquare> preserved=new ArrayList<PostcardSquare>();
				// Rebuilds the list in grid child order by looking up each child's view id in the
				// saved map, so each cell gets back its own square.
				for (int i=0;i<gridView.getChildCount();i++) {
					preserved.add(preservedState.get(gridView.getChildAt(i).getId()));
				}
				renderGrid(preserved);
				lastClickedPosition=savedInstanceState.getInt("lastClickedPosition");
				tempClickedImage=(UriTextImage)findViewById(lastClickedPosition);
			}
			// Each map is shared by both calls, so squares from the first lineup group come first
			// and a uri or artist id appears only once across the combined panel list, which is
			// not shuffled.
			HashMap<String,String> hmImagesTaken=new HashMap<String, String>();
			lsImageSquares=getImageSquares(true,hmImagesTaken);
			lsImageSquares.addAll(getImageSquares(false,hmImagesTaken));
			HashMap<Long,Artists> hmArtistsTaken=new HashMap<>();
			lsArtistsSquares=getArtistSquare(true,hmArtistsTaken);
			lsArtistsSquares.addAll(getArtistSquare(false,hmArtistsTaken));

			// Gallery photos are read only with storage permission; otherwise the panel receives a
			// null gallery list.
			if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {

				lsGalleryImages=getGallerySquare();
			}



			allSoundcloudUrls=getSoundcloudUrls();
			if (currentSoundcloudUrl==null) {
				currentSoundcloudUrl="";
			}
			// With a Facebook token that has a user id, the profile picture is filled in
			// asynchronously by makeMeRequest; otherwise one event image is picked at random and
			// shown instead.
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken!=null && accessToken.getUserId()!=null) {
				makeMeRequest(accessToken);
			}
			else {
				// Without a Facebook profile, show a random event image instead
				Random generator=new Random();
				if (lsImageSquares.size()>0) {
					int index = generator.nextInt(lsImageSquares.size());
					String imgString=lsImageSquares.get(index).getImage();
					if (imgString!=null) {
						optionalImage.setVisibility(View.VISIBLE);
						profileImage.setVisibility(View.GONE);
						CustomImageWrapper.displayImage(imgString,optionalImage);
					}

				}

			}

			generateNew.setOnClickListener(this);
			share.setOnClickListener(this);
			close.setOnClickListener(this);
			// Every cell routes to onClick, where the UriTextImage branch opens the panel for it.
			for(int i=0;i<gridView.getChildCount();i++)
			{
				gridView.getChildAt(i).setOnClickListener(this);
			}
			artistsPanel.setBtnListener(new DistancesPanel.OnButtonClick() {

				@Override
				public void onClick(ActionCancelOk action) {
					switch (action) {
						case ACTION_CAMERA_ROLL:
							// Casts each child to UriTextImage and stores its model by view id, so
							// the grid can be rebuilt if the activity is destroyed while the
							// chooser is in front.
							preservedState=new HashMap<Integer, PostcardSquare>();
							for (int i=0;i<gridView.getChildCount();i++) {
								int id=gridView.getChildAt(i).getId();
								UriTextImage square= (UriTextImage) gridView.getChildAt(i);
								PostcardSquare ps= square.getPostcardSquareModel();
								preservedState.put(id, ps);
							}
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(intent,
									"Select Picture"), SELECT_PICTURE);
							break;
						case ACTION_CANCEL:
							// Cancel only hides the panel and leaves the tapped cell unchanged.
							slidePanelDown();
							break;
						default:
							break;
					}

				}
			});
		}
	}






	/**
	 * Fills cells in order up to the smaller of the list size and nine; with five squares, cells 0
	 * to 4 are reset and refilled while any later cells keep their old content. An image takes
	 * priority; otherwise an optional colour is parsed and the text is shown, or hidden when null.
	 */
	private void renderGrid(ArrayList<PostcardSquare> postcardSquares) {
		for(int i=0;i<postcardSquares.size()&&i<9;i++)
		{
			UriTextImage urlTextView=(UriTextImage)gridView.getChildAt(i);
			urlTextView.resetView();
			if (postcardSquares.get(i).getImage()!=null) {

				urlTextView.setImage(postcardSquares.get(i).getImage());

			}
			else
			{
				if (postcardSquares.get(i).getColor()!=null&&postcardSquares.get(i).getColor().length()>0)
				{
					int color =  Color.parseColor(postcardSquares.get(i).getColor());
					urlTextView.setImage(color);
				}
				if (postcardSquares.get(i).getText()!=null)
				{
					urlTextView.setText(postcardSquares.get(i).getText(), true);
				}
				else urlTextView.setText( false);
			}
		}
	}

	/**
	 * Walks the lineups the user attends for the given right_hand flag, adding each performance's
	 * media images and then each of its artists' images. hmImages is shared between calls and
	 * keyed by uri, so a duplicate uri is skipped wherever it appears first.
	 */
	private ArrayList<PostcardSquare> getImageSquares(boolean right_hand,HashMap<String,String> hmImages) {
		ArrayList<PostcardSquare> result=new ArrayList<PostcardSquare>();
		List<Lineup> lineups=myUser.getAttendingLineups(myEvent,right_hand);
		for (int i=0;i<lineups.size();i++) {
			Performances performances=myEvent.getPerformanceForLineup(lineups.get(i));
			if (performances!=null) {
				List<Images> lsImage=performances.getMediaImages(0);
				for (int j=0;j<lsImage.size();j++) {
					if (!hmImages.containsKey(lsImage.get(j).getUri())) {
					hmImages.put(lsImage.get(j).getUri(),lsImage.get(j).getUri());
					result.add(new PostcardSquare(lsImage.get(j).getUri(),null,null));
					}
				}
				List<Artists> lsArtists=performances.getArtists();
				for (int j=0;j<lsArtists.size();j++) {
					List<Images> lsImagesArtist=lsArtists.get(j).getArtist().getMediaImages(0);
					for(int k=0;k<lsImagesArtist.size();k++)
					{
						if (!hmImages.containsKey(lsImagesArtist.get(k).getUri())) {
						
						hmImages.put(lsImagesArtist.get(k).getUri(),lsImagesArtist.get(k).getUri());
						result.add(new PostcardSquare(lsImagesArtist.get(k).getUri(),null,null));
					}
				}
			}
		}
		}
		return result;
	}
	private ArrayList<PostcardSquare> getGallerySquare() {
		ArrayList<PostcardSquare> result=new ArrayList<>();
		Cursor imagecursor = PhotoGalleryLookup.getImagesForEvent(this, myEvent);
		while (imagecursor.moveToNext() && result.size()<50) {
			String logMessage = "Retrieved image: " + imagecursor.getString(imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			result.add(new PostcardSquare("file://"+ imagecursor.getString(imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)),null,null));
		}

		imagecursor.close();
		return result;
	}
	/**
	 * Produces text squares holding an artist name and the colour of the area for that lineup.
	 * Deduplication by artist id through the shared map means an artist in several lineups appears
	 * once, coloured by the first lineup met.
	 */
	private ArrayList<PostcardSquare> getArtistSquare(boolean right_hand,HashMap<Long,Artists> hmArtists) {
		ArrayList<PostcardSquare> result=new ArrayList<PostcardSquare>();
		List<Lineup> lineups=myUser.getAttendingLineups(myEvent,right_hand);
		for (int i=0;i<lineups.size();i++) {
			Performances performances=myEvent.getPerformanceForLineup(lineups.get(i));
			if (performances!=null) {

				List<Artists>lsArtists=performances.getArtists();
				for (int j=0;j<lsArtists.size();j++) {
					Artists artist=lsArtists.get(j);
					if (!hmArtists.containsKey(artist.getArtist().getId())) {
					hmArtists.put(artist.getArtist().getId(),artist);
					result.add(new PostcardSquare(null,artist.getArtist().getName(),myEvent.getAreaForLineup(lineups.get(i)).getColour()));
					}
				}

			}

		}

		return result;
	}
	/**
	 * Gathers distinct non-empty URLs from the event soundtrack, attended performances and their
	 * artists; the returned order follows HashMap iteration, not insertion.
	 */
	private ArrayList<String> getSoundcloudUrls() {
		HashMap<String,String> hmurl=new HashMap<>();
		if (myEvent.getSoundtrackUrl()!=null&&myEvent.getSoundtrackUrl().length()>0)
		{
			hmurl.put(myEvent.getSoundtrackUrl(),myEvent.getSoundtrackUrl());
			// The event soundtrack becomes the default URL sent with a share.
			currentSoundcloudUrl=myEvent.getSoundtrackUrl();

		}
		List<Lineup> lineups=myUser.getAttendingLineups(myEvent,true);
		lineups.addAll(myUser.getAttendingLineups(myEvent,false));
		for (int i=0;i<lineups.size();i++) {
			Performances performances=myEvent.getPerformanceForLineup(lineups.get(i));
			if (performances!=null) {
				if (performances.getSoundcloudUrl()!=null&&performances.getSoundcloudUrl().length()>0)
				{
					hmurl.put(performances.getSoundcloudUrl(),performances.getSoundcloudUrl());
				}
				List<Artists>lsArtists=performances.getArtists();
				for(int j=0;j<lsArtists.size();j++) {
					Artists artist=lsArtists.get(j);
					if(artist.getArtist().getSoundcloudUrl()!=null&&artist.getArtist().getSoundcloudUrl().length()>0)
					{
						hmurl.put(artist.getArtist().getSoundcloudUrl(),artist.getArtist().getSoundcloudUrl());
					}
				}

			}

		}

		List<Artist> allArtists = myEvent.getAllArtists(false);
		// Runs only while no default is set and takes the first artist of the whole event whose
		// URL is non-null; an empty string still counts here.
		for (int i=0;i<allArtists.size() && currentSoundcloudUrl==null;i++){
			if (allArtists.get(i).getSoundcloudUrl()!=null) {
				currentSoundcloudUrl=allArtists.get(i).getSoundcloudUrl();
			}
		}
		return new ArrayList<String>(hmurl.values());
	}
	/**
	 * Orders candidates in two shuffled groups. The first holds right_hand artists, images and
	 * gallery photos, and the second holds the other artists and images, appended after it. With
	 * four first-group squares and ten others, cells 0 to 3 come from the first group in random
	 * order and cells 4 to 8 from the rest. Shared maps keep anything in the first group out of
	 * the second, and the result is empty when the event or user is null.
	 */
	private ArrayList<PostcardSquare> getSquares() {
		ArrayList<PostcardSquare> result=new ArrayList<PostcardSquare>();
		List<PostcardSquare> leftArtists=new ArrayList<PostcardSquare>();
		if (myEvent!=null&&myUser!=null) {
			HashMap<Long,Artists> hmArtists=new HashMap<>();
			HashMap<String,String> hmImages=new HashMap<>();
			//first populate
			result.addAll(getArtistSquare(true,hmArtists));
			result.addAll(getImageSquares(true,hmImages));
			if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
				result.addAll(getGallerySquare());
			}
			Collections.shuffle(result);
			leftArtists.addAll(getArtistSquare(false,hmArtists));
			leftArtists.addAll(getImageSquares(false,hmImages));
			Collections.shuffle(leftArtists);
			result.addAll(leftArtists);
		}
		return result;
	}
	@Override
	public void onStop() {
		// Unregistering here pairs with register in onStart, so share results arriving while the
		// activity is stopped are not delivered to it.
		EventBus.getDefault().unregister(this);
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only after the camera roll was chosen; the cast is needed because
		// putSerializable wants a Serializable, and the map is built as a HashMap at the snapshot
		// or comes back as one from the bundle.
		if (preservedState!=null) {
			outState.putSerializable("preservedState", (HashMap<Integer,PostcardSquare>)preservedState);
			outState.putInt("lastClickedPosition", lastClickedPosition);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration must precede any share post so the upload result subscribers below can
		// receive replies.
		EventBus.getDefault().register(this);
		FlurryAgent.onStartSession(this);
	}



	/**
	 * Draws a new random arrangement from the same candidate sources; the cast holds because
	 * getSquares builds an ArrayList.
	 */
	private synchronized void generateNewPostcard() {
		List<PostcardSquare> postcardSquares=getSquares();
		renderGrid((ArrayList<PostcardSquare>) postcardSquares);
	}

	@Override
	public void onClick(View view) {
		// Buttons are handled by id; grid cells are handled by the instanceof check after the
		// switch, which runs for every click.
		switch (view.getId()) {
			case R.id.create_postcard_generate_new_button:
				generateNewPostcard();
				break;
			case R.id.create_postcard_close:
				finish();
				break;
			case R.id.create_postcard_share_button:
				PopupMenu popup = new SharePopUp(this, share, false,false,true,true);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_share_instagram:
								// params is declared in this case but is in scope for the later
								// cases of the same switch body, which is why they assign it
								// rather than declare it.
								Bundle params = new Bundle();
								params.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a postcard to Instagram");
								params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
								FirebaseAnalytics.getInstance(context).logEvent("POST_POSTCARD", params);
								FlurryAgent.logEvent("Posting a postcard to Instagram");
								// Instagram posts the rendered bytes and opens the inherited share
								// at once, without a progress dialog or waiting for a result.
								EventBus.getDefault().post(new PostPostcard(Utils.getBytestreamFromView(postcardHolder),currentSoundcloudUrl, myEvent.getUid()));
								instagramShare(postcardHolder);
								break;
							case R.id.menu_share_twitter: {
								params = new Bundle();
								params.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a postcard to Twitter");
								params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
								FirebaseAnalytics.getInstance(context).logEvent("POST_POSTCARD", params);
								FlurryAgent.logEvent("Posting a postcard to Twitter");
								pd = new ProgressDialog(CreatePostcardActivity.this);
								pd.setMessage(getString(R.string.uploading_postcard_server));
								pd.setCancelable(false);
								// The non-cancellable dialog stays up until an upload success or
								// failure event dismisses it.
								pd.show();
								// The upload reply carries a code that the
								// PostcardTwitterUploadSuccess subscriber appends to the postcard
								// URL.
								EventBus.getDefault().post(new PostPostcardTwitter(Utils.getBytestreamFromView(postcardHolder), currentSoundcloudUrl, myEvent.getUid()));
								break;
							}
							case R.id.menu_share_email: {
								params = new Bundle();
								params.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a postcard to Email");
								params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
								FirebaseAnalytics.getInstance(context).logEvent("POST_POSTCARD", params);
								FlurryAgent.logEvent("Posting a postcard to Email");
								pd = new ProgressDialog(CreatePostcardActivity.this);
								pd.setMessage(getString(R.string.uploading_postcard_server));
								pd.setCancelable(false);
								pd.show();
								EventBus.getDefault().post(new PostPostcardEmail(Utils.getBytestreamFromView(postcardHolder), currentSoundcloudUrl, myEvent.getUid()));
								break;
							}
						}
						return true;
					}
				});
				popup.show();



				break;
		}
		if (view instanceof UriTextImage) {
			tempClickedImage=(UriTextImage)view;
			lastClickedPosition=view.getId();
			// The panel is recoloured, refilled with the candidate lists and given a fresh image
			// listener on every cell tap, so it always writes into the cell just tapped.
			if (secondaryColor!=null)
				artistsPanel.setPanelSquaresColor(secondaryColor);
			if(myEvent.getTheme()!=null&& myEvent.getTheme().getPrimaryColour()!=null)
				artistsPanel.setCameraRollBackground(myEvent.getTheme().getPrimaryColour(),myEvent.getTheme().getTextColour());
			artistsPanel.setViewModels(getFragmentManager(),lsImageSquares,lsArtistsSquares,lsGalleryImages,allSoundcloudUrls);
			slidePanelUp();
			artistsPanel.setImageListener(new PostcardArtistsPanel.OnImageClick() {
				
				@Override
				public void onImageDataRecieved(PostcardSquare data) {
					setSelectedPicture(data);
				}
			});
		}
	}



	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SoundcloudUrlSelected s) {
		// A chosen track replaces the URL used by later shares and closes the panel.
		currentSoundcloudUrl=s.getUrl();
		slidePanelDown();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PostcardShareFailed s) {
		pd.dismiss();
		Toast.makeText(this,R.string.error_sharing_postcard,Toast.LENGTH_SHORT).show();
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PostcardShareSuccess s) {
		pd.dismiss();
		Toast.makeText(this,R.string.success_shared_postcard_fbook,Toast.LENGTH_SHORT).show();

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PostcardTwitterUploadSuccess success) {
		pd.dismiss();
		// The shared link is the build's postcard base URL followed by the server's code.
		twitterShare(StaticDataBuildInfo.getInstance(this).getPostcardUrl()+success.code);
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(PostcardEmailUploadSuccess success) {
		pd.dismiss();
		// Email gets the same link, with the my_postcard string as subject text.
		emailShare(getString(R.string.my_postcard),StaticDataBuildInfo.getInstance(this).getPostcardUrl()+success.code);
	}

	/**
	 * Applies a panel choice or a picked photo to the last tapped cell. Text squares need a colour
	 * string that Color.parseColor accepts, or none.
	 */
	private void setSelectedPicture(PostcardSquare psm) {
		// Each branch resets the cell first so no old image, colour or text remains.
		if (psm.getImage()!=null) {
			tempClickedImage.resetView();
			tempClickedImage.setImage(psm.getImage());
		}


		else {
			tempClickedImage.resetView();
			tempClickedImage.setText(psm.getText(), true);
			if (psm.getColor()!=null&&psm.getColor().length()>0)
				tempClickedImage.setImage(Color.parseColor(psm.getColor()));
		}
		// Every choice ends by hiding the panel.
		slidePanelDown();
	}

	/**
	 * Returns false at the first element of subset that superset lacks; an empty subset gives
	 * true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
							   Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;

	}
	private void slidePanelDown() {
		Animation anime = AnimationUtils.loadAnimation(this,
				R.anim.bottom_down);
		// Visibility changes to GONE only when the animation ends, so the panel stays drawn while
		// it slides out.
		anime.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				artistsPanelVisible=false;
				artistsPanel.setVisibility(View.GONE);

			}
		});
		artistsPanel.startAnimation(anime);

	}

	private void slidePanelUp() {
		// The panel is made visible before the animation starts, otherwise the slide-in would not
		// be drawn.
		artistsPanelVisible=true;
		artistsPanel.setVisibility(View.VISIBLE);
		Animation anime = AnimationUtils.loadAnimation(this,
				R.anim.bottom_up);
		artistsPanel.startAnimation(anime);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful chooser result is handled; the content uri string becomes an image
		// square for the cell tapped before the chooser opened, recovered after recreation through
		// lastClickedPosition.
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				Uri selectedImageUri = data.getData();
				setSelectedPicture(new PostcardSquare(selectedImageUri.toString(),null,null));
			} 
		}
	}

	private void makeMeRequest(final AccessToken accessToken) {

		// Asks the Graph API for the current user and passes the returned id to the profile
		// picture view; optString gives an empty string when id is absent, and a null response
		// object leaves the picture unset.
		GraphRequest request = GraphRequest.newMeRequest(
				accessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(
							JSONObject jsonObject,
							GraphResponse response) {
						if (jsonObject != null) {


							profileImage.setProfileId(jsonObject.optString("id"));
						}
					}

				});
		request.executeAsync();

	}
	
	

}
