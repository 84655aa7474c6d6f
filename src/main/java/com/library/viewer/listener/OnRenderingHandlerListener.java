package com.library.viewer.listener;

import com.library.viewer.RenderingHandler;
import com.library.viewer.exception.PageRenderingException;
import com.library.viewer.model.PagePart;

/**
 * Callbacks from the rendering handler for rendered, recycled and failed page parts.
 */
public interface OnRenderingHandlerListener {

    void onTaskBitmapRendered(PagePart pagePart);

    void onTaskBitmapRecycle(PagePart pagePart);

    void onTaskBitmapFailed(RenderingHandler.RenderingTask task);

    /**
     * Called when some page fails to render for given reason
     */
    void onTaskPageError(PageRenderingException ex);
}
