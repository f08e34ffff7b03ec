/*
 * Turns Retrofit response bodies that arrive wrapped in parentheses into plain JSON before Gson
 * parses them. fromBody reads the whole body into a string and strips one leading "(" and one
 * trailing ")". It then re-encodes the text as UTF-8 into a JsonTypedInput and passes it to the
 * inherited GsonConverter.
 */
package net.bravonex.rest.converter;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

public class CleanGsonConverter extends GsonConverter {
    public CleanGsonConverter(Gson gson) {
        super(gson);
    }

    /**
     * Create an instance using the supplied {@link com.google.gson.Gson} object for conversion.
     */
    public CleanGsonConverter(Gson gson, String charset) {
        super(gson, charset);
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String jsonRemovedBraces = toString(body);
        // Each end is matched on its own, so "({\"a\":1})" becomes "{\"a\":1}", and a body without
        // parentheses is left as it is.
        jsonRemovedBraces = jsonRemovedBraces.replaceAll("(^\\(|\\)$)", "");
        body = new JsonTypedInput(jsonRemovedBraces.getBytes(Charset.forName("UTF-8")));
        return super.fromBody(body, type);
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator. An IOException is
     * printed, and whatever was read so far, possibly nothing, is returned.
     */
    private String toString(TypedInput body) {
        BufferedReader reader = null;

        StringBuilder sb = new StringBuilder();
        try
        {
            reader = new BufferedReader(new InputStreamReader(body.in()));
            String line;
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }
}
