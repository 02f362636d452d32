/*
 * Draws a bottom bar as a white, shadowed shape whose flat top edge rises in a curved bump over a
 * central button, with the inflated tab buttons drawn over it. All four tabs and the central
 * button share one click listener that writes the clicked id into selectedId. The selectedId
 * setter sends a repeated id to reselection listeners and any other id to selection listeners. The
 * shape path is rebuilt in onSizeChanged and only painted in onDraw.
 */
package com.cs.feature.event

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import com.google.android.material.button.MaterialButton

class EventBottomNavigation @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val homeTab by lazy { findViewById<MaterialButton>(R.id.tab_home) }
    private val agendaTab by lazy { findViewById<MaterialButton>(R.id.tab_agenda) }
    private val peopleTab by lazy { findViewById<MaterialButton>(R.id.tab_people) }
    private val connectionsTab by lazy { findViewById<MaterialButton>(R.id.tab_connections) }
    private val fabTab by lazy { findViewById<ImageButton>(R.id.tab_fab) }

    /**
     * Full bar height. Subtracting navItemHeight from it gives barTop, the y of the flat top edge.
     */
    private val trueHeight by lazy {
        context.resources.getDimensionPixelSize(R.dimen.event_bottom_navigation_height)
            .toFloat()
    }
    private val navItemHeight by lazy {
        context.resources.getDimensionPixelSize(R.dimen.event_bottom_navigation_item_size)
            .toFloat()
    }

    private val fabSize by lazy {
        context.resources.getDimensionPixelSize(R.dimen.event_bottom_navigation_fab_size)
            .toFloat()
    }

    private val selectionListeners = ArrayList<(Int) -> Unit>()
    private val reselectionSelectionListeners = ArrayList<NavigationReselectionSelectionListener>()

    var selectedId: Int = R.id.tab_home
        set(value) {
            // Listeners run before the field changes, so a listener that reads selectedId still
            // sees the previous tab.
            if (field == value) {
                reselectionSelectionListeners.forEach { it.onItemReselected(value) }
            } else {
                selectionListeners.forEach { it(value) }
            }

            // The central button never becomes the selected id, so clicking it always fires the
            // selection listeners and never the reselection ones. It also leaves the current tab
            // highlighted.
            if (value != fabTab.id) {
                findViewById<View>(field).isSelected = false
                findViewById<View>(value).isSelected = true
                field = value
            }
        }

    private val path = Path()

    private val fillPaint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeJoin = Paint.Join.ROUND
        setShadowLayer(
            12f,
            0f,
            0f,
            Color.parseColor("#25000000")
        )
    }

    private val strokePaint = Paint().apply {
        color = Color.parseColor("#393939")
        strokeWidth = 1f
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    init {
        // A software layer is used so the fill paint's shadow layer renders on the path.
        // setWillNotDraw(false) makes FrameLayout call onDraw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, fillPaint)
        setWillNotDraw(false)
        inflate(context, R.layout.view_event_bottom_navigation, this)
    }

    /**
     * Maps the four tabs to indices 0 to 3. Any other id throws.
     */
    val selectedPosition: Int
        get() = when (selectedId) {
            R.id.tab_home -> 0
            R.id.tab_agenda -> 1
            R.id.tab_people -> 2
            R.id.tab_connections -> 3
            else -> throw RuntimeException("Invalid position")
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        homeTab.setOnClickListener(listener)
        agendaTab.setOnClickListener(listener)
        peopleTab.setOnClickListener(listener)
        connectionsTab.setOnClickListener(listener)
        fabTab.setOnClickListener(listener)

        // This equals the initial value, so it fires reselection listeners rather than selection
        // listeners.
        selectedId = homeTab.id
    }

    fun addNavigationSelectionListener(listener: (Int) -> Unit) {
        selectionListeners.add(listener)
    }

    fun addNavigationReselectionSelectionListener(listener: NavigationReselectionSelectionListener) {
        reselectionSelectionListeners.add(listener)
    }

    /**
     * The clicked view's id is stored as is, so the layout's ids must match the ones the setter
     * and selectedPosition compare against.
     */
    private val listener = OnClickListener {
        selectedId = it.id
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)

        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val width = w.toFloat()
        val height = h.toFloat()

        val mid = width / 2
        // The space between y 0 and barTop, trueHeight minus the item height, is where the bump
        // rises.
        val barTop = trueHeight - navItemHeight
        // 8 px of clearance on each side of the central button.
        val midEnd = mid + (fabSize / 2) + 8f
        val midStart = mid - (fabSize / 2) - 8f

        path.reset()
        path.moveTo(0f, 0f)
        path.lineTo(0f, barTop)
        path.lineTo(midStart, barTop)

        // Bump over the FAB. E.g. width 400 and fabSize 56 give endpoints 164 and 236; with the
        // control point at y 0, the curve peaks at barTop / 2.
        path.quadTo(mid, 0f, midEnd, barTop)

        path.lineTo(width, barTop)
        // Down the right side and across the bottom at the view's actual height, then close back
        // to the origin.
        path.lineTo(width, height)

        path.lineTo(0f, height)
        path.close()
    }

    /**
     * Receives the id when the already selected tab is clicked again.
     */
    interface NavigationReselectionSelectionListener {
        fun onItemReselected(id: Int)
    }
}
