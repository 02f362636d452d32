// The schedule tab's page until the schedule issue joins com/cs/feature/event/schedule to the build;
// that issue deletes this file.
package com.cs.feature.event.schedule

import androidx.fragment.app.Fragment

class SchedulePagerFragment : Fragment()
