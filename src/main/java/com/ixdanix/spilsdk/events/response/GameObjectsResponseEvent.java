/*
 * Builds typed game-data lists from a response event: items, bundles, currencies, shop tabs and
 * promotions. Each list is filled only when its key is present in the response data, by turning
 * every array element back into JSON text and mapping it with Gson onto the matching class.
 * Getters return the lists as parsed, or as replaced later through the setters.
 */
package com.ixdanix.spilsdk.events.response;

import com.google.gson.Gson;
import com.ixdanix.spilsdk.gamedata.bundles.Bundle;
import com.ixdanix.spilsdk.gamedata.currencies.Currency;
import com.ixdanix.spilsdk.gamedata.items.Item;
import com.ixdanix.spilsdk.gamedata.shop.Promotion;
import com.ixdanix.spilsdk.gamedata.shop.Tab;
import com.ixdanix.spilsdk.utils.logging.LoggingUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class GameObjectsResponseEvent extends ResponseEvent {

  /**
   * Each list is null when its key was absent, and empty when the key held an empty array.
   */
  private ArrayList<Bundle> bundles = null;
  private ArrayList<Item> items = null;
  private ArrayList<Currency> currencies = null;
  private ArrayList<Tab> shop = null;
  private ArrayList<Promotion> promotions = null;

  public GameObjectsResponseEvent(ResponseEvent responseEvent) {
    // Logs the whole response at debug level before any parsing.
    LoggingUtil.d("Received Spil Game Data: " + responseEvent.toJSONString());
    try {

      // Sections are parsed in this fixed order; an exception in one, such as an element that is
      // not a JSON object, aborts the rest, leaving earlier lists filled, the current one partial
      // and later ones null.
      if (responseEvent.data.has("items")) {
        items = new ArrayList<Item>();

        JSONArray itemsJSON = responseEvent.data.getJSONArray("items");
        for (int i = 0; i < itemsJSON.length(); i++) {
          // A new Gson instance is created for each element; JSON fields with no matching field in
          // Item are ignored by Gson.
          Item item = new Gson().fromJson(itemsJSON.getJSONObject(i).toString(), Item.class);
          items.add(item);
        }
      }

      if (responseEvent.data.has("bundles")) {
        bundles = new ArrayList<Bundle>();

        JSONArray bundlesJSON = responseEvent.data.getJSONArray("bundles");
        for (int i = 0; i < bundlesJSON.length(); i++) {
          Bundle bundle = new Gson().fromJson(bundlesJSON.getJSONObject(i).toString(), Bundle.class);
          bundles.add(bundle);
        }
      }

      if (responseEvent.data.has("currencies")) {
        currencies = new ArrayList<Currency>();

        JSONArray currenciesJSON = responseEvent.data.getJSONArray("currencies");
        for (int i = 0; i < currenciesJSON.length(); i++) {
          Currency currency = new Gson().fromJson(currenciesJSON.getJSONObject(i).toString(), Currency.class);
          currencies.add(currency);
        }
      }
      
      if (responseEvent.data.has("shop")) {
        shop = new ArrayList<Tab>();

        JSONArray shopJSON = responseEvent.data.getJSONArray("shop");
        for (int i = 0; i < shopJSON.length(); i++) {
          // Each shop array element maps onto one Tab, in array order.
          Tab tab = new Gson().fromJson(shopJSON.getJSONObject(i).toString(), Tab.class);
          shop.add(tab);
        }
      }
      
      if (responseEvent.data.has("promotions")) {
        promotions = new ArrayList<Promotion>();

        JSONArray promotionJSON = responseEvent.data.getJSONArray("promotions");
        for (int i = 0; i < promotionJSON.length(); i++) {
          // Promotions are parsed last, so any failure in an earlier section leaves this list
          // null.
          Promotion promotion = new Gson().fromJson(promotionJSON.getJSONObject(i).toString(), Promotion.class);
          promotions.add(promotion);
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public ArrayList<Bundle> getBundles() {
    return bundles;
  }

  public void setBundles(ArrayList<Bundle> bundles) {
    this.bundles = bundles;
  }

  public ArrayList<Item> getItems() {
    return items;
  }

  public void setItems(ArrayList<Item> items) {
    this.items = items;
  }

  public ArrayList<Currency> getCurrencies() {
    return currencies;
  }

  public void setCurrencies(ArrayList<Currency> currencies) {
    this.currencies = currencies;
  }
  
  public ArrayList<Tab> getShop() {
    return shop;
  }

  public void setShop(ArrayList<Tab> shop) {
    this.shop = shop;
  }
  
  public ArrayList<Promotion> getPromotions() {
    return promotions;
  }

  public void setPromotions(ArrayList<Promotion> promotions) {
    this.promotions = promotions;
  }

}
