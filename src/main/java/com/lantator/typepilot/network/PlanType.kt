/*
 * Lists the six plan tiers as enum constants, in this order.
 */
package com.lantator.typepilot.network

enum class PlanType {
    GUEST, FREE, STARTER, PRO, PRO_MAX, DEVELOPER
}
