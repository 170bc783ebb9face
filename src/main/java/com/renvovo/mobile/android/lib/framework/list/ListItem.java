/*
 * Holds the display properties of one list row and paints them into a row view. Callers or
 * subclasses set the fields, either directly or through chained setters that return this.
 * getListItemView then copies them onto views found by id inside a view the caller supplies. A
 * zero in any resource, size or color field means unset, leaving that attribute as the layout
 * defines it. The integer code from the constructor tells row kinds apart.
 */
package com.renvovo.mobile.android.lib.framework.list;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.R;
import com.renvovo.mobile.android.lib.SCMApplication;

import java.io.Serializable;

public class ListItem implements Serializable {
    
    /**
     * Row kinds returned by getCode; the no-argument constructor uses NULL_ITEM_CODE.
     */
    public static final int NULL_ITEM_CODE = 0;
    public static final int ENTITY_CODE = 1;
    public static final int PREVIOUS_PAGE_CODE = 2;
    public static final int NEXT_PAGE_CODE = 3;
    public static final int HEADER_CODE = 4;
    public static final int MESSAGE_CODE = 5;
    public static final int ACKNOWLEDGE_BUTTON_CODE = 6;
    
    protected boolean isSelectable = false;
    protected boolean isTextCentered = false;
    
    protected int iconResource = 0;
    protected int actionIconResource = 0;
    
    protected String mainText = null;
    protected int mainTextSize = 0;
    /**
     * Because zero means unset, a color whose packed value is 0, fully transparent black, is
     * treated as no color and not applied.
     */
    protected int mainTextColor = 0; 
    
    protected String subtitleText = null;
    protected int subtextSize = 0;
    protected int subtextColor = 0;
    
    private int listItemCode;
    
    public ListItem() {
        listItemCode = NULL_ITEM_CODE;
    }
    
    public ListItem(int itemCode) {
        listItemCode = itemCode;
    }

    public int getCode() {
        return listItemCode;
    }
    
    public boolean isSelectable() {
        return isSelectable;
    }

    public ListItem setSelectable(boolean selectable) {
        isSelectable = selectable;
        return this;
    }
    
    public boolean isTextCentered() {
        return isTextCentered;
    }

    public ListItem setTextCentered(boolean textCentered) {
        isTextCentered = textCentered;
        return this;
    }

    public int getIconResource() {
        return iconResource;
    }

    public ListItem setIconResource(int iconResource) {
        this.iconResource = iconResource;
        return this;
    }
    
    public int getActionIconResource() {
        return actionIconResource;
    }

    public ListItem setActionIconResource(int actionIconResource) {
        this.actionIconResource = actionIconResource;
        return this;
    }
    
    public String getMainText() {
        return mainText;
    }

    public ListItem setMainText(String mainText) {
        this.mainText = mainText;
        return this;
    }
    
    public int getMainTextSize() {
        return mainTextSize;
    }

    public ListItem setMainTextSize(int mainTextSize) {
        this.mainTextSize = mainTextSize;
        return this;
    }

    public int getMainTextColor() {
        return mainTextColor;
    }

    public ListItem setMainTextColor(int mainTextColor) {
        this.mainTextColor = mainTextColor;
        return this;
    }

    public String getSubtitleText() {
        return subtitleText;
    }

    public ListItem setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
        return this;
    }
    
    public int getSubtextSize() {
        return subtextSize;
    }

    public ListItem setSubtextSize(int subtextSize) {
        this.subtextSize = subtextSize;
        return this;
    }
    
    public int getSubtextColor() {
        return subtextColor;
    }

    public ListItem setSubtextColor(int subtextColor) {
        this.subtextColor = subtextColor;
        return this;
    }
    
    /**
     * Fills v rather than inflating a row, so v must already contain every view this method looks
     * up by id; if one is absent, findViewById returns null and the call fails. Subclasses with
     * other layouts, like HeaderListItem, override it.
     */
    public View getListItemView(LayoutInflater li, View v) {
        
        // Only non-selectable rows are recolored, using the not_selectable_background color
        // resource.
        if (!isSelectable) {
            View background = v.findViewById(R.id.entity_background);
            background.setBackgroundColor(SCMApplication.getContext().getResources().getColor(R.color.not_selectable_background));
        }
        
        // Set Entity Icon
        ImageView iconView = (ImageView) v.findViewById(R.id.entity_icon);
        if (iconResource != 0) {
            iconView.setImageResource(iconResource);
        }
        else {
            // With no icon, an invisible placeholder image is set. An invisible view still takes
            // layout space, and zeroing its left, top and right padding keeps only the bottom
            // padding around it.
            iconView.setImageResource(R.drawable.ic_dummy_1x32);
            iconView.setVisibility(View.INVISIBLE);
            iconView.setPadding( 0, 0, 0, iconView.getPaddingBottom());
        }

        // Set Entity Name
        TextView nameView = (TextView) v.findViewById(R.id.entity_name);
        nameView.setText(mainText);
        
        if (mainTextSize != 0) {
            // TextView.setTextSize reads the value in scaled pixels, so a mainTextSize of 10 means
            // 10sp.
            nameView.setTextSize(mainTextSize);
        }
        
        if (mainTextColor != 0) {
            nameView.setTextColor(mainTextColor);
        }
        
        if (isTextCentered) {
            nameView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        
        // Set Subtitle
        if (subtitleText != null) {
            // The subtitle view is made visible only when text exists; otherwise its visibility
            // stays whatever the layout gave it.
            TextView subtitleView = (TextView) v.findViewById(R.id.entity_subtitle);
            subtitleView.setText(subtitleText);

            if (subtextSize != 0) {
                subtitleView.setTextSize(subtextSize);
            }
            
            if (subtextColor != 0) {
                subtitleView.setTextColor(subtextColor);
            }
            
            subtitleView.setVisibility(View.VISIBLE);
        }
        
        // Set Action Icon
        if (actionIconResource != 0){
            // Set only for a nonzero resource; otherwise the action icon view is left as laid out.
            ImageView actionIcon = (ImageView)v.findViewById(R.id.entity_action_icon);
            actionIcon.setImageResource(actionIconResource);
        }
        
        return v;
    }
}
