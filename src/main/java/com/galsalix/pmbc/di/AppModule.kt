/*
 * Hilt singletons for the whole app: backend config, coroutine dispatchers and Rx schedulers, the
 * theme list, and the router and navigator. Navigator receives the very AppRouter instance that
 * MainActivity injects and attaches its nav controller to, since both come from this singleton
 * binding.
 */
package com.galsalix.pmbc.di

import android.content.Context
import androidx.core.content.ContextCompat
import com.cs.data.AppDispatchers
import com.cs.data.AppSchedulers
import com.cs.data.Config
import com.cs.ui.route.AppRouter
import com.cs.ui.route.Navigator
import com.cs.ui.theme.Theme
import com.galsalix.pmbc.R
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /** The backend defaults to the one on this machine (README); `pmbc.api.url` points it elsewhere. */
    @Provides
    @Singleton
    fun config() = Config(
        apiBaseUrl = System.getProperty("pmbc.api.url", "http://127.0.0.1:3000/"),
        enableCompanies = true,
        isContainerApp = false
    )

    /**
     * The order is main, IO, then Default for CPU work; the schedulers below follow the same main,
     * io, computation order.
     */
    @Provides
    @Singleton
    fun dispatchers() = AppDispatchers(Dispatchers.Main, Dispatchers.IO, Dispatchers.Default)

    @Provides
    @Singleton
    fun schedulers() = AppSchedulers(AndroidSchedulers.mainThread(), Schedulers.io(), Schedulers.computation())

    /**
     * Theme ids 0 to 3 match list order; each light color is read once here as an int, from the
     * application context.
     */
    @Provides
    @Singleton
    fun themes(@ApplicationContext context: Context): List<Theme> = listOf(
        Theme(0, R.drawable.theme_blue, ContextCompat.getColor(context, R.color.theme_blue_light)),
        Theme(1, R.drawable.theme_green, ContextCompat.getColor(context, R.color.theme_green_light)),
        Theme(2, R.drawable.theme_orange, ContextCompat.getColor(context, R.color.theme_orange_light)),
        Theme(3, R.drawable.theme_purple, ContextCompat.getColor(context, R.color.theme_purple_light))
    )

    @Provides
    @Singleton
    fun appRouter() = AppRouter()

    @Provides
    @Singleton
    fun navigator(@ApplicationContext context: Context, appRouter: AppRouter) = Navigator(context, appRouter)
}
