/*
 * Checks the JSON that GoogleProduct.toJson builds from billing-library ProductDetails made from
 * Play-shaped JSON. For a one-time product, price fields come from the one-time offer and
 * subscription fields are empty strings. For a subscription, the first offer is used. Of its first
 * two pricing phases, the dearer becomes the price and the cheaper the intro.
 */
package com.calranor.orion.monetisationcore.product;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.ProductDetails;

import java.lang.reflect.Constructor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleProductTest {

    /** ProductDetails as the billing package itself parses it from Play's JSON. */
    private static ProductDetails productDetails(String json) throws Exception {
        // The String constructor is not public, so it is opened by reflection. A change to it in
        // the billing library breaks these tests at runtime.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    /**
     * Builds one pricing phase; the currency is always EUR. mode is the billing library's
     * recurrence mode, where 1 is infinite and 2 is finite recurring.
     */
    private static String phase(String price, long micros, String period, int cycles, int mode) {
        return "{\"formattedPrice\":\"" + price + "\",\"priceAmountMicros\":" + micros + ",\"priceCurrencyCode\":\"EUR\","
                + "\"billingPeriod\":\"" + period + "\",\"billingCycleCount\":" + cycles + ",\"recurrenceMode\":" + mode + "}";
    }

    /**
     * Builds two offers. The monthly plan has token-1, two tags and every given phase; the yearly
     * plan has token-2 and only the first phase. Tests that see token-1 thus confirm the first
     * offer was taken.
     */
    private static String subscription(String... phases) {
        return "{\"productId\":\"vip\",\"type\":\"subs\",\"title\":\"VIP\",\"description\":\"Monthly\","
                + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"monthly\",\"offerIdToken\":\"token-1\","
                + "\"offerTags\":[\"intro\",\"sale\"],\"pricingPhases\":[" + String.join(",", phases) + "]},"
                + "{\"basePlanId\":\"yearly\",\"offerIdToken\":\"token-2\",\"pricingPhases\":[" + phases[0] + "]}]}";
    }

    @Test
    public void inappProductTakesTheOneTimeOfferAndLeavesSubscriptionFieldsEmpty() throws Exception {
        JSONObject json = new GoogleProduct(productDetails(
                "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 Gems\",\"description\":\"A pile\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"4,99 €\",\"priceAmountMicros\":4990000,"
                + "\"priceCurrencyCode\":\"EUR\"}}")).toJson();

        assertEquals("inapp", json.getString("type"));
        assertEquals("gems_100", json.getString("sku"));
        assertEquals("100 Gems", json.getString("title"));
        assertEquals("4,99 €", json.getString("price"));
        assertEquals(4990000L, json.getLong("priceAmountMicros"));
        assertEquals("EUR", json.getString("priceCurrencyCode"));
        // priceDecimal is micros divided by 1000000: 4990000 gives 4.99, compared with a small
        // tolerance.
        assertEquals(4.99, json.getDouble("priceDecimal"), 1e-9);
        // Subscription fields are present as empty strings; getString would throw if they were
        // absent.
        assertEquals("", json.getString("offerToken"));
        assertEquals("", json.getString("introPrice"));
    }

    @Test
    public void subscriptionTakesTheFirstOfferWithTheCheaperOfTheFirstTwoPhasesAsIntro() throws Exception {
        // Phase 3 at 1,00 € is cheaper than phase 2 but is ignored. Only the first two phases
        // count: Free becomes the intro and 9,99 € the price.
        JSONObject json = new GoogleProduct(productDetails(subscription(
                phase("Free", 0, "P1W", 1, 2), phase("9,99 €", 9990000, "P1M", 0, 1), phase("1,00 €", 1000000, "P1Y", 0, 1)))).toJson();

        assertEquals("subs", json.getString("type"));
        assertEquals("token-1", json.getString("offerToken"));
        // The offer tags are joined with commas, not kept as an array.
        assertEquals("intro,sale", json.getString("offerTags"));
        assertEquals("9,99 €", json.getString("price"));
        assertEquals(9990000L, json.getLong("priceAmountMicros"));
        // 9990000 micros / 1000000 = 9.99.
        assertEquals(9.99, json.getDouble("priceDecimal"), 1e-9);
        assertEquals("P1M", json.getString("billingPeriod"));
        assertEquals(1, json.getInt("recurrenceMode"));
        assertEquals("Free", json.getString("introPrice"));
        assertEquals(0L, json.getLong("introPriceAmountMicros"));
        assertEquals("P1W", json.getString("introBillingPeriod"));
        assertEquals(1, json.getInt("introBillingCycleCount"));
        assertEquals(2, json.getInt("introRecurrenceMode"));
    }

    @Test
    public void subscriptionWithOnePhaseHasNoIntro() throws Exception {
        // With a single phase, that phase is the price and there is nothing to compare it with, so
        // the intro stays empty.
        JSONObject json = new GoogleProduct(productDetails(subscription(phase("9,99 €", 9990000, "P1M", 0, 1)))).toJson();

        assertEquals("9,99 €", json.getString("price"));
        assertEquals("", json.getString("introPrice"));
    }
}
