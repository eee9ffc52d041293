package com.alnora.gsjyg.data;

/**
 * A tour: 0 city, 1 country, 2 scene, 3 spot, 13 route. getTourId() is the key of
 * TourDataTool.getTourDataId(type, id), one per type and id.
 */
public interface ITourData {
    int getId();

    int getTourType();

    int getTourId();

    String getTourName();

    int getToSelfDistance(double lat, double lng);

    int getParentType();

    int getParentId();

    String getThumbName();

    double getTourLat();

    double getTourLng();
}
