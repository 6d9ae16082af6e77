/*
 * Lets Picasso show thumbnails for URIs with the "video" scheme. canHandleRequest accepts only
 * that scheme, and load builds a MINI_KIND thumbnail from the URI path and reports it as loaded
 * from disk.
 */
package dorlarix.full.screen.dorlarix;

import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

class VideoRequestHandler extends RequestHandler
{
    public static String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data)
    {
        String scheme = data.uri.getScheme();
        Log.d("scheme",scheme);
        // The constant is on the left, so a URI without a scheme returns false here instead of
        // throwing.
        return (SCHEME_VIDEO.equals(scheme));
    }

    @Override
    public Result load(Request data, int i) throws IOException {
        return new Result(ThumbnailUtils.createVideoThumbnail(data.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND), Picasso.LoadedFrom.DISK);
    }
}
