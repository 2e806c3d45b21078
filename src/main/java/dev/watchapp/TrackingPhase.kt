/*
 * Four tracking phases; TrackerUpdate carries one of them as its phase.
 */
package dev.watchapp

enum class TrackingPhase { WAITING, CONFIRMING, ACTIVE, REST }
