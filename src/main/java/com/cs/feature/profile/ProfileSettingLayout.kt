/*
 * A collapsible settings row: a header with a title and subtitle above a content layout that must
 * be named by the settingContent XML attribute. The constructor inflates the header binding,
 * routes header and collapse-button clicks to onClick, and reads the attributes, which also sets
 * contentContainer. setIsContentExpanded plays the container expand or collapse together with a
 * rotation of the collapse icon, and keeps the AnimatorSet so it can be cancelled on detach. The
 * expanded flag is saved in ViewState and reapplied without animation after the next layout pass.
 */
package com.cs.feature.profile

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.RotateDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.children

import com.cs.feature.profile.databinding.ViewProfileSettingBinding
import com.cs.ui.ext.collapse
import com.cs.ui.ext.expand

/**
 * Sets the title and subtitle and a Layout(R.layout.x) as the content for [ProfileSettingLayout].
 */
class ProfileSettingLayout @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

	// Data
	private val binding: ViewProfileSettingBinding
	
	/**
	 * Returns the inflated content layout, the first child of the container, so it needs a
	 * FrameLayout container holding at least one child.
	 */
	val content: View get() = (contentContainer as FrameLayout).children.toList().first()
	
	var title: CharSequence?
		get() = binding.accountSettingTitle.text
		set(value) { binding.accountSettingTitle.text = value }
	var subtitle: CharSequence?
		get() = binding.accountSettingSubtitle.text
		set(value) { binding.accountSettingSubtitle.text = value }
	/**
	 * Written only by setIsContentExpanded, so it always matches the last state requested.
	 */
	var isExpanded: Boolean = false
		private set
	
	/**
	 * Assigned only in setupAttrs, which runs only when attrs is non-null, so the view must be
	 * inflated from XML before it is expanded or collapsed.
	 */
	private lateinit var contentContainer: View
	/**
	 * Holds every started AnimatorSet that has not yet been pruned, so onDetachedFromWindow can
	 * stop them.
	 */
	private val runningAnimations = mutableListOf<Animator>()

	// Init
	init {
		ViewProfileSettingBinding.inflate(LayoutInflater.from(context), this, true).also { binding = it }.apply {
			accountSettingCollapse.setOnClickListener(this@ProfileSettingLayout)
			root.setOnClickListener(this@ProfileSettingLayout)
		}

		attrs?.let { setupAttrs(context, it) }
	}

	// Methods
	fun toggleContent() = setIsContentExpanded(!isExpanded, animate = true)

	/**
	 * Fails with a RuntimeException when settingContent is absent, so the row can never be built
	 * without content.
	 */
	private fun setupAttrs(context: Context, attrs: AttributeSet?) {
		val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.ProfileSettingLayout, 0, 0)

		try {
			title = attributes.getText(R.styleable.ProfileSettingLayout_settingTitle)
			subtitle = attributes.getText(R.styleable.ProfileSettingLayout_settingSubtitle)

			val layout = attributes.getResourceId(R.styleable.ProfileSettingLayout_settingContent, NoContentLayout)
			if (layout != NoContentLayout)
				// View.inflate with a non-null root attaches the layout and returns the root, so
				// contentContainer becomes accountSettingContent with a fresh id and starts
				// hidden.
				View.inflate(context, layout, binding.accountSettingContent)
					.apply { id = generateViewId() }
					.apply { visibility = if (isExpanded) View.VISIBLE else View.GONE }
					.also { contentContainer = it }
			else
				throw RuntimeException("ProfileSettingLayout needs a content layout!")
		} finally {
			// Runs even when the missing-content exception is thrown, so the typed array is
			// released either way.
			attributes.recycle()
		}
	}

	// Lifecycle
	override fun onFinishInflate() {
		super.onFinishInflate()
		clipToPadding = false
	}

	/**
	 * Cancelling here stops animators from running on a view that is no longer in a window.
	 */
	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		runningAnimations.forEach { running ->
			running.cancel()
		}
	}

	// Interactions
	override fun onClick(clickedView: View) {
		when(clickedView.id) {
			// The root is clickable only while collapsed, so a header tap can expand the row but
			// never collapse it.
			binding.root.id -> setIsContentExpanded(true, true)
			R.id.account_setting_collapse -> toggleContent()
		}
	}

	// Saving/Restoring
	override fun onSaveInstanceState(): Parcelable? = ViewState(isExpanded, super.onSaveInstanceState())

	override fun onRestoreInstanceState(state: Parcelable?) {
		super.onRestoreInstanceState(state)
		(state as? ViewState)?.let { prevState ->
			// Should be called after is measured.
			addOnLayoutChangeListener(object : OnLayoutChangeListener {
				override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
					// Removing the listener first makes the restore run once, not on every later
					// layout.
					view.removeOnLayoutChangeListener(this)
					setIsContentExpanded(prevState.isExpanded, false)
				}
			})
		}
	}

	fun setIsContentExpanded(isExpanded: Boolean, animate: Boolean) {
		this.isExpanded = isExpanded
		// Turns off header taps while expanded, so only the collapse button can close the row.
		binding.root.isClickable = !isExpanded
		(contentContainer as? ViewGroup)?.let { container ->
			val duration = if (animate) 250L else 1L
			val containerAnim = if (isExpanded) container.expand(duration) else container.collapse(duration)
			val collapseIconAnim = animateToggle(isExpanded).apply { this.duration = duration }
			AnimatorSet().apply {
				playTogether(containerAnim, collapseIconAnim)
				start()
				// Finished ones are let go, so only running animators are kept for cancelling.
				runningAnimations.removeAll { !it.isRunning }
				runningAnimations.add(this)
			}
		}
	}

	/**
	 * Level 10000 turns the RotateDrawable to its toDegrees end and 0 back to fromDegrees, so open
	 * and closed icons differ by the drawable's full arc.
	 */
	private fun animateToggle(shouldClose: Boolean): Animator {
		// Drawable levels range from 0 to 10000
		val to = if (shouldClose) 10000 else 0
		// The cast requires the collapse button's icon to be a RotateDrawable, whose level is set
		// through setLevel.
		return (binding.accountSettingCollapse.icon as RotateDrawable).let { toggle ->
			ObjectAnimator.ofInt(toggle, "level", toggle.level, to)
		}
	}

	// Parcelizer
	data class ViewState(val isExpanded: Boolean, val superSaveState: Parcelable?): BaseSavedState(superSaveState) {
		/**
		 * Writes the flag as an int, then the parent state; createFromParcel must read them in
		 * this same order.
		 */
		override fun writeToParcel(out: Parcel, flags: Int) {
			out.writeInt(if (isExpanded) 1 else 0)
			out.writeParcelable(superSaveState, flags)
		}

		override fun describeContents(): Int = 0

		companion object {
			/**
			 * Exposes CREATOR as a static field, which is how Parcelable lookup finds it.
			 */
			@JvmField
			val CREATOR = object : Parcelable.Creator<ViewState> {
				override fun createFromParcel(parcel: Parcel): ViewState {
					return ViewState(parcel.readInt() != 0, parcel.readParcelable(ViewState::class.java.classLoader))
				}

				override fun newArray(size: Int): Array<ViewState?> = arrayOfNulls(size)
			}
		}
	}

	companion object {
		private const val NoContentLayout = -1
	}
}
