package co.belrabex.hyperkyc.core.hv.models

/** The SDK's remote client config for an app id; the workflow reads none of its fields. */
class HSRemoteConfig
