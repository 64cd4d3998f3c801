// libMSDK: the SDK's own native hub (see README). Core natives are being written on main.

// ---- Purchases (InAppPurchaseManager, InAppPurchaseNetwork) ----
