/*
 * Renders an invisible, tappable button through which React Native picks one string from a list.
 * The JS props set the title, options, selected index and label, and each setter recomputes the
 * content description. A tap opens a popup menu of the options in which each item id equals its
 * index. Picking an item stores that index and sends an "onSelect" event carrying the index and
 * title to JS.
 */
package com.dalredor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;

public class PickerNativeView extends Button {
  private static final int MENU_GROUP_ID = 1;
  private ThemedReactContext reactContext;
  private String title = "";
  private List<String> options = new ArrayList<>();
  /**
   * A value of -1 means nothing is selected. Any index outside 0..options.size()-1 is treated the
   * same way by both the description and the menu check.
   */
  private int selectedIndex = -1;
  private String accessibilityLabel = null;

  public PickerNativeView(ThemedReactContext context) {
    super(context);
    this.reactContext = context;

    this.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showMenu();
      }
    });

    // Remove default button styling
    this.setBackgroundColor(Color.TRANSPARENT);
    // Empty, transparent text leaves nothing drawn by the button itself, so only the transparent
    // background and the click area remain.
    this.setTextColor(Color.TRANSPARENT);
    this.setText("");
    this.setElevation(0);
    this.setStateListAnimator(null);
    // Runs once here so that a new view has a content description (null) before any prop arrives.
    updateAccessibility();
  }

  public void setTitle(String title) {
    this.title = title;
    updateAccessibility();
  }

  public void setOptions(ReadableArray optionsArray) {
    // The list is replaced, not appended to. The selected index is kept as it was, so it may now
    // point past the end until JS sends a new one.
    this.options.clear();
    for (int i = 0; i < optionsArray.size(); i++) {
      this.options.add(optionsArray.getString(i));
    }
    updateAccessibility();
  }

  public void setSelectedIndex(int index) {
    this.selectedIndex = index;
    updateAccessibility();
  }

  public void setAccessibilityLabel(String label) {
    this.accessibilityLabel = label;
    updateAccessibility();
  }

  /**
   * A label that is null or empty falls through to the next source.
   */
  private void updateAccessibility() {
    // Label takes priority, then the selected option, then the title
    if (accessibilityLabel != null && !accessibilityLabel.isEmpty()) {
      this.setContentDescription(accessibilityLabel);
      return;
    }

    // For example, selectedIndex 3 with two options fails this check, so the title is used
    // instead.
    if (selectedIndex >= 0 && selectedIndex < options.size()) {
      this.setContentDescription(options.get(selectedIndex));
      return;
    }

    if (title != null && !title.isEmpty()) {
      this.setContentDescription(title);
      return;
    }

    // Clears any description left over from an earlier state.
    this.setContentDescription(null);
  }

  private void showMenu() {
    // With no options a tap does nothing.
    if (options.isEmpty()) return;

    showPopupMenu();
  }

  private void showPopupMenu() {
    PopupMenu popup = new PopupMenu(getContext(), this);

    for (int i = 0; i < options.size(); i++) {
      // The id and order are both i, which lets findItem and getItemId map directly to list
      // positions.
      popup.getMenu().add(MENU_GROUP_ID, i, i, options.get(i));
    }

    // Check the currently selected item
    if (selectedIndex >= 0 && selectedIndex < options.size()) {
      // This works only because the ids were set to the indices above.
      MenuItem selected = popup.getMenu().findItem(selectedIndex);
      selected.setCheckable(true);
      selected.setChecked(true);
    }

    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        String selectedTitle = item.getTitle().toString();
        // The item id is the option index, so duplicate titles still give the picked option.
        int idx = item.getItemId();
        if (idx >= 0) {
          // The selection is stored locally before JS is told. A later setSelectedIndex from a
          // prop update overwrites it.
          selectedIndex = idx;
          updateAccessibility();
          // Fire the JS callback
          WritableMap event = Arguments.createMap();
          event.putInt("index", idx);
          event.putString("title", selectedTitle);
          // getId() is the view's React tag, which routes the event to this component instance.
          // "onSelect" must match the name exported by the view manager.
          reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
            getId(),
            "onSelect",
            event
          );
        }
        // Returning true marks the click as handled.
        return true;
      }
    });

    popup.show();
  }

  private void showAlertDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(title);

    String[] optionsArray = options.toArray(new String[0]);
    builder.setSingleChoiceItems(optionsArray, selectedIndex, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String selectedTitle = optionsArray[which];
        selectedIndex = which;
        updateAccessibility();
        // Fire the JS callback
        WritableMap event = Arguments.createMap();
        event.putInt("index", which);
        event.putString("title", selectedTitle);
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
          getId(),
          "onSelect",
          event
        );
        dialog.dismiss();
      }
    });

    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    builder.show();
  }

}
