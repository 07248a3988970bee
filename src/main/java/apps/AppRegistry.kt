package apps

/** A named app; creating one registers it under its name until it is deleted. */
open class AppRegistry(val name: String = DEFAULT_NAME, private val dataCollectionEnabled: Boolean = false) {
    init {
        synchronized(apps) { apps[name] = this }
    }

    fun isDataCollectionEnabled(): Boolean = dataCollectionEnabled

    open fun delete() {
        synchronized(apps) { apps.remove(name) }
    }

    companion object {
        const val DEFAULT_NAME = "[DEFAULT]"
        private val apps = HashMap<String, AppRegistry>()

        fun byName(name: String?): AppRegistry =
            synchronized(apps) { apps[name] } ?: throw IllegalStateException("No app named $name exists")

        fun defaultApp() = byName(DEFAULT_NAME)
    }
}
