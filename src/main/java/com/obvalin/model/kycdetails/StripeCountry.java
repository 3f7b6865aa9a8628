package com.obvalin.model.kycdetails;

/**
 * A country offered for the Stripe account (UniversalPojo.stripeCountry); nothing reads its fields.
 */
public class StripeCountry {
}
