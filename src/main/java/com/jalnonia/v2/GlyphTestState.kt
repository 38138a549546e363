package com.jalnonia.v2

/**
 * Glyph test screen: shows an info line and the SDF atlas stats.
 * SDF is the only text rendering path.
 */
class GlyphTestState : GameState {
    private var textPx = 0

    override fun init(app: App) {
        // Text size follows screen density and truncates to whole pixels; for example, density
        // 2.625 gives 42 px.
        textPx = (16 * app.density).toInt()
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        for (a in actions) {
            if (a == Action.BACK) app.goBack()
        }
    }

    override fun draw(app: App, rc: RC) {
        rc.solid(0f, 0f, rc.w, rc.h, 0f, 0.05f, 0f)
        val py = textPx

        val infoLabel = "SDF Only \u2014 bitmap glyph tests removed"
        rc.text(infoLabel, 20f, 60f, py, 1f, 1f, 1f)

        val sdf = app.sdfAtlas
        // The info line always draws, but the stats line appears only once an SDF atlas is loaded.
        if (sdf != null) {
            rc.text("SDF atlas: ${sdf.glyphs.size} glyphs, ${app.sdfTexW}x${app.sdfTexH}",
                20f, 100f, py, 0.733f, 0.525f, 0.988f)
        }
    }

    override fun cleanup(app: App) {
    }
}
