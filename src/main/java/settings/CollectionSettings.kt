package settings

/** Whether data collection is on; null until set, when the default app's flag applies. */
class CollectionSettings {
    @Volatile var collectionEnabled: Boolean? = null

    companion object {
        private val instance = CollectionSettings()

        fun getInstance() = instance
    }
}
