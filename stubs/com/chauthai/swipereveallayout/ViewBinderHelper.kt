// Stand-in for SwipeRevealLayout's ViewBinderHelper (not served by a registry): keeps each row's
// open state by id across recycling, and with open-only-one closes the others when one opens.
package com.chauthai.swipereveallayout

class ViewBinderHelper {
    private val layouts = HashMap<String, SwipeRevealLayout>()
    private val openIds = HashSet<String>()
    private var openOnlyOne = false

    fun setOpenOnlyOne(openOnlyOne: Boolean) {
        this.openOnlyOne = openOnlyOne
    }

    fun bind(layout: SwipeRevealLayout, id: String) {
        layouts.values.remove(layout)
        layouts[id] = layout
        if (id in openIds) layout.open(false) else layout.close(false)
        layout.onDragStateChange = { opened ->
            if (opened) {
                if (openOnlyOne) openIds.toList().filter { it != id }.forEach { closeLayout(it) }
                openIds.add(id)
            } else {
                openIds.remove(id)
            }
        }
    }

    fun closeLayout(id: String) {
        openIds.remove(id)
        layouts[id]?.close(true)
    }
}
