/*
 * A compound view for one contact with name and number fields. The pencil button switches them
 * between read-only and editable, and the phone book button posts an OpenContactsPicker event that
 * carries the view's tag. The name field's enabled state serves as the editing flag that
 * onEditButton, isEditing and save all read. Owners register listeners for saves and edit starts,
 * and push values in through updateUI, which also picks the avatar image.
 */
package com.jalrifen.cmlhelpalarm.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalrifen.cmlhelpalarm.R;
import com.jalrifen.cmlhelpalarm.bus.OpenContactsPicker;

import org.greenrobot.eventbus.EventBus;

public class ContactView extends RelativeLayout
{
    private ImageView editButton;
    private CEditText nameEditText;
    private CEditText numberEditText;
    private ImageView contactAvatar;
    private ImageView phoneBookButton;

    private OnContactSaveListener onContactSaveListener;
    private OnEditButtonPressedListener onEditButtonPressedListener;

    private Context mContext;
    private LayoutInflater layoutInflater;

    /**
     * Inflation must come before bindViews, because the child views are looked up by id inside the
     * inflated layout.
     */
    public ContactView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        inflate();
        bindViews();
    }

    public ContactView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
        inflate();
        bindViews();
    }

    /**
     * The layout is attached to this view, so findViewById on this view reaches its children.
     */
    private void inflate() {
        if (layoutInflater == null)
        {
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        layoutInflater.inflate(R.layout.contact_view, this, true);
    }

    private void bindViews()
    {
        contactAvatar = findViewById(R.id.contact_image);
        editButton = findViewById(R.id.contact_pencil);
        nameEditText = findViewById(R.id.contact_name);
        numberEditText = findViewById(R.id.contact_number);
        phoneBookButton = findViewById(R.id.contact_phonebook);

        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onEditButton();
            }
        });
        phoneBookButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tag is cast to String, so a null tag is passed through and a tag of another
                // type throws ClassCastException.
                EventBus.getDefault().post(new OpenContactsPicker((String) getTag()));
            }
        });
    }

    /**
     * Leaving edit mode locks both fields, restores the pencil icon and reports the typed values.
     * It then re-applies them through updateUI so the avatar shows whether anything was entered.
     * Entering edit mode unlocks the fields, shows the ok icon, and puts the cursor after the last
     * character of the name.
     */
    private void onEditButton()
    {
        if (nameEditText.isEnabled())
        {
            nameEditText.setEnabled(false);
            numberEditText.setEnabled(false);
            editButton.setImageDrawable(getResources().getDrawable(R.drawable.pencil, null));
            if (onContactSaveListener != null)
            {
                onContactSaveListener.onContactSave(
                        nameEditText.getText().toString(),
                        numberEditText.getText().toString());
            }
            updateUI(nameEditText.getText().toString(), numberEditText.getText().toString());
        }
        else
        {
            nameEditText.setEnabled(true);
            numberEditText.setEnabled(true);
            editButton.setImageDrawable(getResources().getDrawable(R.drawable.ok, null));
            // The avatar shows as filled while editing even if both fields are empty; updateUI
            // sets the right image when editing ends.
            contactAvatar.setImageDrawable(getResources().getDrawable(R.drawable.contact_filled, null));
            // For a name of "Ana", pos is 3, which puts the cursor after the final 'a'.
            int pos = nameEditText.getEditableText().toString().length();
            nameEditText.setSelection(pos);
            nameEditText.requestFocus();
            if (onEditButtonPressedListener != null)
            {
                onEditButtonPressedListener.onEditPressed();
            }
        }
    }

    /**
     * The avatar turns transparent only when both values are null or empty; for example, name ""
     * with number "112" still shows the filled avatar.
     */
    public void updateUI(String name, String number)
    {
        nameEditText.setText(name);
        numberEditText.setText(number);
        if ((name == null || name.isEmpty()) && (number == null || number.isEmpty()))
        {
            contactAvatar.setImageDrawable(getResources().getDrawable(R.drawable.contact_transparent, null));
        }
        else
        {
            contactAvatar.setImageDrawable(getResources().getDrawable(R.drawable.contact_filled, null));
        }
    }

    /**
     * Replaces any earlier listener; passing null stops save reports.
     */
    public void setOnScoreSavedListener(OnContactSaveListener onContactSaveListener)
    {
        this.onContactSaveListener = onContactSaveListener;
    }

    public void setOnEditPressedListener(OnEditButtonPressedListener onEditButtonPressedListener)
    {
        this.onEditButtonPressedListener = onEditButtonPressedListener;
    }

    /**
     * True from the press that unlocks the fields until the press that locks them again.
     */
    public boolean isEditing()
    {
        return nameEditText.isEnabled();
    }

    /**
     * Reports the current values only while editing, without leaving edit mode, so the fields stay
     * enabled and the icons stay as they are; outside edit mode it does nothing.
     */
    public void save()
    {
        if (onContactSaveListener != null && nameEditText.isEnabled())
        {
            onContactSaveListener.onContactSave(
                    nameEditText.getText().toString(),
                    numberEditText.getText().toString());
        }
    }

    public interface OnContactSaveListener
    {
        void onContactSave(String name, String number);
    }

    public interface OnEditButtonPressedListener
    {
        void onEditPressed();
    }
}
