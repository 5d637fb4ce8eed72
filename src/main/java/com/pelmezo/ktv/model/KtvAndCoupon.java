/*
 * Holds one KTV venue listing plus one attached coupon as public fields, with a single-line text
 * rendering of most of them.
 */
package com.pelmezo.ktv.model;

import java.io.Serializable;

/**
 * Serializable lets instances go through Java serialization; with no constructor or checks, unset
 * fields keep Java defaults (null, 0, 0.0).
 */
public class KtvAndCoupon implements Serializable
{
   public String address;
   public String bad;
   public String environment;
   public String event;
   public String good;
   public String great;
   public String id;
   public String imageUrl;
   public String name;
   public String phoneNum;
   public String place;
   public double price;
   public int rebate;
   public String selfService;
   public String service;
   public String song;
   public String sound;
   public int type;
   
   /**
    * Coordinates are plain doubles, so an unset position reads as 0.0, 0.0 rather than being
    * absent.
    */
   public double latitude;
   public double longtitude;
   
   //lady
   public int isLady;
   public int ladyLevel;
   
   //coupon
   public String couponID;
   public String couponTitle;
   public String couponDes;
   public String couponStartTime;
   public String couponEndTime;

   @Override
   public String toString()
   {
      // Leaves out latitude, longtitude, isLady and ladyLevel; null strings appear as "null"
      // through concatenation, e.g. "address=null".
      return "KTV [address=" + address + ", bad=" + bad + ", environment="
            + environment + ", event=" + event + ", good=" + good + ", great="
            + great + ", id=" + id + ", imageUrl=" + imageUrl + ", name="
            + name + ", phoneNum=" + phoneNum + ", place=" + place + ", price="
            + price + ", rebate=" + rebate + ", selfService=" + selfService
            + ", service=" + service + ", song=" + song + ", sound=" + sound
            + ", type=" + type + ", couponID=" + couponID + ", couponTitle="
            + couponTitle + ", couponDes=" + couponDes + ", couponStartTime="
            + couponStartTime + ", couponEndTime=" + couponEndTime + "]";
   }   
}
