/*
 * Registers the picker with React Native under the name PickerNativeView and creates one
 * PickerNativeView per JS instance. It forwards four JS props to the view's setters and exports
 * the view's "onSelect" event as a direct event.
 */
package com.dalredor;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class PickerNativeViewManager extends SimpleViewManager<PickerNativeView> {
  public static final String REACT_CLASS = "PickerNativeView";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected PickerNativeView createViewInstance(ThemedReactContext context) {
    return new PickerNativeView(context);
  }

  @ReactProp(name = "title")
  public void setTitle(PickerNativeView view, String title) {
    view.setTitle(title);
  }

  @ReactProp(name = "options")
  public void setOptions(PickerNativeView view, ReadableArray options) {
    view.setOptions(options);
  }

  /**
   * When JS omits or clears this prop, the view receives -1, meaning no selection.
   */
  @ReactProp(name = "selectedIndex", defaultInt = -1)
  public void setSelectedIndex(PickerNativeView view, int index) {
    view.setSelectedIndex(index);
  }

  /**
   * The JS prop name differs from the view method; its value takes priority over everything else
   * in the content description.
   */
  @ReactProp(name = "customAccessibilityLabel")
  public void setCustomAccessibilityLabel(PickerNativeView view, String label) {
    view.setAccessibilityLabel(label);
  }

  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    // The native event "onSelect" is delivered to the JS prop of the same name without bubbling.
    return MapBuilder.of("onSelect", MapBuilder.of("registrationName", "onSelect"));
  }

}
