// Stand-in for the apixu weather library's data model (not served by any registry): the place of a weather answer; the app reads none of its fields and posts it as a location request.
package com.weatherlibrary.datamodel;

public class Location {
}
