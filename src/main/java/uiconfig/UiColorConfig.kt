package uiconfig

/** A workflow's UI colour config; it keeps the JSON it was read from. */
class UiColorConfig {
    @Transient
    private var json: String? = null

    fun setJson(json: String) {
        this.json = json
    }
}
