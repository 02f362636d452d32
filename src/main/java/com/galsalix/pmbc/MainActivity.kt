/*
 * Single activity hosting the nav host. onCreate starts app_graph with the launch notification as
 * its argument and attaches the app router to the nav controller; onDestroy detaches it again
 * before calling super. When the user leaves the app by their own action, the event is passed on
 * to pipDelegate.
 */
package com.galsalix.pmbc

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.cs.ui.PipDelegate
import com.cs.ui.route.AppRouter
import com.galsalix.pmbc.services.notifications.NotificationArgs
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** Hosts app_graph. A launch from a notification carries it as [NotificationArgs.EXTRA]. */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var appRouter: AppRouter

    @Inject
    lateinit var pipDelegate: PipDelegate

    private val navController by lazy {
        (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // as? turns a missing or foreign extra into null, so app_graph then starts with no
        // notification.
        val notification = intent.getSerializableExtra(NotificationArgs.EXTRA) as? NotificationArgs
        navController.setGraph(R.navigation.app_graph, AppGraphArgs(notification).toBundle())
        appRouter.attach(navController)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pipDelegate.onUserLeaveHint(this)
    }

    override fun onDestroy() {
        appRouter.detach(navController)
        super.onDestroy()
    }
}
