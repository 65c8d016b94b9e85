/*
 * Inflates a panel of horizontal lists for picking postcard content: plain images, coloured artist
 * name tiles, an optional event photo gallery and an optional SoundCloud pager. setViewModels
 * builds the adapters from PostcardSquare lists. It also installs item listeners that turn each
 * tap into a new PostcardSquare for the OnImageClick listener. The close and camera roll buttons
 * go through onClick to a DistancesPanel.OnButtonClick as ActionCancelOk codes. setViewModels
 * reads the colour from setPanelSquaresColor only while it runs, so that setter must come first;
 * listeners are looked up at tap time and may be set in any order.
 */
package com.evlemex.festyvent.view.individualViews;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.postcard.PostcardSquare;
import com.evlemex.festyvent.tools.ActionCancelOk;
import com.evlemex.festyvent.tools.SoundcloudAdapter;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.view.myEvents.GalleryUrisAdapter;
import com.evlemex.festyvent.view.myEvents.TextImageAdapter;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class PostcardArtistsPanel extends LinearLayout implements View.OnClickListener {

    private HListView lvName;
    private HListView lvPhoto;
    private HListView lvGallery;
    private TextImageAdapter nameAdapter;
    private GalleryUrisAdapter photoAdapter;
    private GalleryUrisAdapter eventPhotoAdapter;
    private OnCameraRoll mCameraRollListener;
    private OnImageClick imageListener;
    /**
     * Receives close and camera roll actions; while it is null, button taps are ignored.
     */
    private DistancesPanel.OnButtonClick mListener;
    private ImageView close;
    private Button btnCameraRoll;
    private List<String> lsGalleryImages;
    /**
     * Colour string for the artist name tiles, applied only to the adapter built by the next
     * setViewModels call.
     */
    private String color;

    private Text tvGallery;


    private ViewPager soundcloudPager;
    private Text soundcloudMenu;
    private ArrayList<String> soundcloudUrls;

    public PostcardArtistsPanel(Context context) {
        super(context);
        init();
    }

    public PostcardArtistsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PostcardArtistsPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PostcardArtistsPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here, so the layout is inflated into this LinearLayout itself and all
     * child views exist before any setter is called.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.postcard_artists_images_panel, this);
        lvName = (HListView) findViewById(R.id.postcard_artists_panel_lv_name);
        lvPhoto = (HListView) findViewById(R.id.postcard_artists_panel_lv_photo);
        close = (ImageView) findViewById(R.id.postcard_artists_panel_close);
        btnCameraRoll = (Button) findViewById(R.id.postcard_artists_panel_btn_camera_roll);
        lvGallery = (HListView) findViewById(R.id.postcard_artists_panel_lv_gallery);
        tvGallery = (Text)findViewById(R.id.postcard_artists_panel_gallery_tv);
        soundcloudPager = (ViewPager)findViewById(R.id.postcard_soundcloud_panel_lv_name);
        soundcloudMenu = (Text) findViewById(R.id.postcard_soundcloud_panel_name_tv);

        // Only the two buttons get click handlers here; list item handlers are attached in
        // setViewModels.
        setListeners();
    }

    private void setListeners() {
        close.setOnClickListener(this);
        btnCameraRoll.setOnClickListener(this);

    }

    /**
     * lsImageSquares and soundcloudUrls must be non-null, since they are iterated and sized
     * directly. lsEventPhotos may be null or empty, which hides the gallery and its label. Each
     * call replaces every adapter and item listener.
     */
    public void setViewModels(FragmentManager fm, List<PostcardSquare> lsImageSquares, List<PostcardSquare> lsArtistsSquares, List<PostcardSquare> lsEventPhotos,
                              ArrayList<String> soundcloudUrls) {
        List<String> lsPhoto = new ArrayList<>();
        for (PostcardSquare PostcardSquare : lsImageSquares) {
            lsPhoto.add(PostcardSquare.getImage());
        }
        List<String> lsGalery = new ArrayList<>();
        // Gallery and its title are shown together only when at least one event photo exists.
        if (null != lsEventPhotos && lsEventPhotos.size() > 0) {
            lvGallery.setVisibility(VISIBLE);
            tvGallery.setVisibility(VISIBLE);
            for (PostcardSquare PostcardSquare : lsEventPhotos) {
                lsGalery.add(PostcardSquare.getImage());
            }
            eventPhotoAdapter = new GalleryUrisAdapter(getContext(), R.layout.simple_image_view,lsGalery);
            lvGallery.setAdapter(eventPhotoAdapter);
        } else {
             lvGallery.setVisibility(GONE);
            tvGallery.setVisibility(GONE);
        }
        photoAdapter = new GalleryUrisAdapter(getContext(), R.layout.simple_image_view,lsPhoto );
        nameAdapter = new TextImageAdapter( getContext(), R.layout.text_image, lsArtistsSquares );
        lvPhoto.setAdapter( photoAdapter );
        // Applied before the adapter is attached, and only when a colour was set earlier.
        if( color != null ) nameAdapter.setSquaresColor( color );
        lvName.setAdapter( nameAdapter );

        lvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != imageListener) {
                    // The cast relies on every photo row view being a SmallGalleryImage; any other
                    // view type would throw ClassCastException. The emitted square carries only
                    // the image uri, with text and colour null.
                    SmallGalleryImage galleryImage = (SmallGalleryImage) view;
                    String uri = galleryImage.getUri();
                    PostcardSquare ps = new PostcardSquare(uri, null,null);
                    imageListener.onImageDataRecieved(ps );
                }
            }
        });
        lvName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != imageListener) {
                    UriTextImage postcardSquare = (UriTextImage) view;
                    // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case
                    // hex digits. So 0xFF3366CC gives "#3366CC" and 0xFF0000FF gives "#0000FF".
                    // This square carries text and colour but no image.
                    String hexColor = String.format( "#%06X", (0xFFFFFF & postcardSquare.getImageColor() ) );
                    PostcardSquare ps = new PostcardSquare(null,  postcardSquare.getText() , hexColor );
                    imageListener.onImageDataRecieved(ps );
                }
            }
        });
        lvGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != imageListener) {
                    String uri = ((SmallGalleryImage) view).getUri();
                    // Same shape as a photo tap: an image-only square built from the tapped
                    // SmallGalleryImage's uri.
                    imageListener.onImageDataRecieved(new PostcardSquare(uri, null,null));
                }
            }
        });

        // A non-empty list gets a new SoundcloudAdapter built on the given FragmentManager; an
        // empty one hides both the pager and its label.
        if (soundcloudUrls.size()>0){
            SoundcloudAdapter adapter = new SoundcloudAdapter(fm, getContext(), soundcloudUrls);
            soundcloudPager.setAdapter(adapter);
            soundcloudPager.setVisibility(View.VISIBLE);
            soundcloudMenu.setVisibility(View.VISIBLE);
        } else {
            soundcloudPager.setVisibility( View.GONE );
            soundcloudMenu.setVisibility( View.GONE );
        }


        this.soundcloudUrls = soundcloudUrls;
    }

    public void setBtnListener( DistancesPanel.OnButtonClick onButtonClick ) {
        this.mListener = onButtonClick;
    }

    /**
     * Only the camera roll and close ids are mapped; any other view id, or a null listener, does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if ( null != mListener ) {
            switch ( v.getId() ) {
                case R.id.postcard_artists_panel_btn_camera_roll :
                    mListener.onClick( ActionCancelOk.ACTION_CAMERA_ROLL);
                    break;
                case R.id.postcard_artists_panel_close:
                    mListener.onClick( ActionCancelOk.ACTION_CANCEL);
                    break;
            }
        }
    }


    public interface OnCameraRoll {
        void onCameraPhotoPick();
    }

    /**
     * Called for a tapped item with either an image-only square or a text-and-colour square.
     */
    public interface OnImageClick {
        void onImageDataRecieved( PostcardSquare postcardSquare );
    }

    public void setImageListener( OnImageClick listener ) {
        this.imageListener = listener;
    }


    /**
     * Takes effect only on the next setViewModels call, not on adapters already attached.
     */
    public void setPanelSquaresColor( String color ) {
        this.color = color;
    }

    /**
     * Color.parseColor throws on a string it cannot parse, and the exception is swallowed. If the
     * background colour fails, neither colour changes; if only the text colour fails, the
     * background has already been applied.
     */
    public void setCameraRollBackground( final String color, final String textcolor) {
        try {
            btnCameraRoll.setBackgroundColor( Color.parseColor( color ) );
            btnCameraRoll.setTextColor( Color.parseColor( textcolor ) );
        } catch ( Exception e ) {
            //NOP
        }
    }


}
