/*
 * Copies the store listing of one Google Play Billing product into final fields and serialises
 * them with toJson. A product of type "inapp" takes its price from the one-time offer and leaves
 * every subscription field empty or zero. Any other type is treated as a subscription: only its
 * first offer is read, and that offer's pricing phases are split into a regular price and an
 * optional introductory price.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProduct implements IProduct
{
	public GoogleProduct(ProductDetails pd)
	{
		productDetails = pd;
		type = pd.getProductType();
		sku = pd.getProductId();
		title = pd.getTitle();
		description = pd.getDescription();

		// Any type other than "inapp" takes the subscription branch, which expects at least one
		// subscription offer with at least one pricing phase.
		if (type.equals("inapp"))
		{
			price = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
			priceAmountMicros = pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
			priceCurrencyCode = pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
			// Micros are millionths of the currency unit: 4990000 micros gives 4.99.
			priceDecimal = priceAmountMicros / 1e6d;

			// These fields are present only for subscriptions.
			offerToken = "";
			offerTags = "";
			billingPeriod = "";
			billingCycleCount = 0;
			recurrenceMode = 0;
			introPrice = "";
			introPriceAmountMicros = 0;
			introPriceCurrencyCode = "";
			introBillingPeriod = "";
			introBillingCycleCount = 0;
			introRecurrenceMode = 0;
		}
		else // SUBS
		{
			ProductDetails.SubscriptionOfferDetails offer = pd.getSubscriptionOfferDetails().get(0);

			StringBuilder offerTagsBuilder = new StringBuilder();
			for (String tag : offer.getOfferTags())
			{
				// Tags are joined by commas without spaces: ["a", "b"] gives "a,b", and an offer
				// with no tags gives "".
				if (offerTagsBuilder.length() > 0) offerTagsBuilder.append(",");
				offerTagsBuilder.append(tag);
			}
			offerTags = offerTagsBuilder.toString();

			offerToken = offer.getOfferToken();
			List<ProductDetails.PricingPhase> pricingPhases = offer.getPricingPhases().getPricingPhaseList();

			// Looking for the basic pricing phase and potential intro pricing phase
			ProductDetails.PricingPhase basePhase = pricingPhases.get(0);
			ProductDetails.PricingPhase introPhase = null;

			// Only the first two phases are compared, and the pricier one becomes the base price.
			// For phases [0 micros trial, 4990000], base starts as 0 and intro as 4990000; since
			// 4990000 > 0 they swap, leaving base 4990000 and intro the free trial. Equal prices
			// keep phase 0 as the base.
			if (pricingPhases.size() > 1)
			{
				// Possible trial phase is the first one (!) we may get -> we need to determine which one to use
				introPhase = pricingPhases.get(1);
				if (introPhase.getPriceAmountMicros() > basePhase.getPriceAmountMicros())
				{
					introPhase = basePhase;
					basePhase = pricingPhases.get(1);
				}
			}

			price = basePhase.getFormattedPrice();
			priceAmountMicros = basePhase.getPriceAmountMicros();
			priceCurrencyCode = basePhase.getPriceCurrencyCode();
			priceDecimal = priceAmountMicros / 1e6d;
			billingPeriod = basePhase.getBillingPeriod();
			billingCycleCount = basePhase.getBillingCycleCount();
			recurrenceMode= basePhase.getRecurrenceMode();

			// With a single phase every intro field is empty or zero, the same values an "inapp"
			// product gets.
			introPrice = introPhase == null ? "" : introPhase.getFormattedPrice();
			introPriceAmountMicros = introPhase == null ? 0 : introPhase.getPriceAmountMicros();
			introPriceCurrencyCode = introPhase == null ? "" : introPhase.getPriceCurrencyCode();
			introBillingPeriod = introPhase == null ? "" : introPhase.getBillingPeriod();
			introBillingCycleCount = introPhase == null ? 0 : introPhase.getBillingCycleCount();
			introRecurrenceMode = introPhase == null ? 0 : introPhase.getRecurrenceMode();
		}
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		// A JSONException is printed and the object built so far is returned, so callers may
		// receive fewer keys.
		try
		{
			json.put("type", type);
			json.put("sku", sku);
			json.put("title", title);
			json.put("description", description);

			json.put("price", price);
			json.put("priceAmountMicros", priceAmountMicros);
			json.put("priceCurrencyCode", priceCurrencyCode);

			json.put("offerToken", offerToken);
			json.put("offerTags", offerTags);
			json.put("billingPeriod", billingPeriod);
			json.put("billingCycleCount", billingCycleCount);
			json.put("recurrenceMode", recurrenceMode);

			json.put("introPrice", introPrice);
			json.put("introPriceAmountMicros", introPriceAmountMicros);
			json.put("introPriceCurrencyCode", introPriceCurrencyCode);
			json.put("introBillingPeriod", introBillingPeriod);
			json.put("introBillingCycleCount", introBillingCycleCount);
			json.put("introRecurrenceMode", introRecurrenceMode);

			json.put("priceDecimal", priceDecimal);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * The source details are kept alongside the copied fields.
	 */
	public final ProductDetails productDetails;

	public final String type;
	public final String title;
	public final String sku;
	public final String description;

	public final String price;
	public final long priceAmountMicros;
	public final String priceCurrencyCode;

	public final String offerToken;
	public final String offerTags;
	public final String billingPeriod;
	public final int billingCycleCount;
	public final int recurrenceMode;

	public final String introPrice;
	public final long introPriceAmountMicros;
	public final String introPriceCurrencyCode;
	public final String introBillingPeriod;
	public final int introBillingCycleCount;
	public final int introRecurrenceMode;

	/**
	 * Derived from priceAmountMicros, so it holds the base price, never the intro price.
	 */
	public final double priceDecimal;
}
