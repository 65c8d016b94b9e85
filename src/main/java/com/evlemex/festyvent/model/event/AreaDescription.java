/*
 * Holds the settings parsed from an area's description JSON; Areas.getAreaDescription fills it
 * through Gson. It carries two texts, an image, hide settings, a VIP tab value, a pin and up to
 * three map boxes. getAreas returns only the boxes with positive width and height.
 */
package com.evlemex.festyvent.model.event;

import java.util.ArrayList;

public class AreaDescription {
  String description;
  String description2;
  /**
   * Reached through getImage and setImage, not by its own name; Gson maps JSON keys to this field
   * name, so renaming it changes the expected key.
   */
  String descriptionImage;
  AreaDescriptionBox mapArea1;
  AreaDescriptionBox mapArea2;
  AreaDescriptionBox mapArea3;
  String hideTimesForPerformances;
  String hideMode;
  String showInVip;
  AreaPin pin;

  public AreaPin getPin() {
    return pin;
  }

  public void setPin(AreaPin pin) {
    this.pin = pin;
  }

  public String getHideTimesForPerformances() {
    return hideTimesForPerformances;
  }

  public String getHideMode() {
    return hideMode;
  }

  public String getShowInVip() {
    return showInVip;
  }

  public void setHideTimesForPerformances(String hideTimesForPerformances) {
    this.hideTimesForPerformances = hideTimesForPerformances;
  }

  public String getDescription2() {
    return description2;
  }

  public void setDescription2(String description2) {
    this.description2 = description2;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Rejects null boxes and any box with zero or negative width or height.
   */
  private boolean checkArea(AreaDescriptionBox desc) {
    return desc != null && desc.getWidth() > 0 && desc
            .getHeight() > 0;
  }

  public String getImage() {
    return descriptionImage;
  }

  public void setImage(String image) {
    descriptionImage = image;
  }

  /**
   * Keeps the order mapArea1, mapArea2, mapArea3, skipping the boxes that fail checkArea; with
   * none valid it returns an empty list.
   */
  ArrayList<AreaDescriptionBox> getAreas() {
    ArrayList<AreaDescriptionBox> boxes = new ArrayList<>();

    if (checkArea(mapArea1)) {
      boxes.add(mapArea1);
    }
    if (checkArea(mapArea2)) {
      boxes.add(mapArea2);
    }
    if (checkArea(mapArea3)) {
      boxes.add(mapArea3);
    }
    return boxes;
  }
}
