/*
 * Builds a JSON object of placeholder values by acting as a visitor over a template's structure,
 * so that the template can be merged without real data. A walker calls start and then the field,
 * image, templateReference, conditional and repeat callbacks, and each callback writes keys into
 * the current JSON object. Repeat sections become arrays of objects: repeatBegin pushes the object
 * for one iteration onto a stack so that later callbacks write into it, and repeatEnd pops it and
 * tells the walker whether to run another iteration. Names inside nested structures are resolved
 * by createPath, which walks or builds the intermediate objects below the current one. Plain
 * values are added only when their key is absent, and a running counter makes each generated text
 * distinct.
 */
package com.lanrarix.template.analysis.structure;

import com.lanrarix.util.StringUtilities;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to turn a template structure or its equivalent
 * TemplateStructureElement into a dummy data JSON that could be used to merge
 * the template. The generated dummy data is not exhaustive - doesn't cover
 * every situation but intended to give a reasonably representative set of
 * generated data (e.g. multiples in loops). Note that the quality of data
 * produced is dependent on the quality of the structure's TemplateStructureElement, disparities between the
 * expected JSON generation by this visitor and the TemplateStructureElement
 * will result in a poor generated set.
 */
public class JSONDummyDataTemplateStructureProcessor implements TemplateStructureProcessor
{

    /**
     * The marker prefix followed by a fixed Base64 text. Every image element that is neither a QR
     * code nor a barcode gets this value, unless includeImages is false.
     */
    private static final String DUMMY_BASE64_IMAGE = "image:base64:" + getDummyImage();
    private static final String DUMMY_BARCODE = "bc1234";
    private static final String DUMMY_QRCODE = "https://www.docgen.example";

    /**
     * Counter appended to the generated text values. start sets it to 1 and each generated value
     * consumes one number, so the output reads value1, value2 and so on across the whole run,
     * including across repeat iterations.
     */
    private int dataIdx;
    private static final int DEFAULT_N_REPEATS = 3;
    /**
     * Number of iterations each repeat section gets, enforced by repeatEnd. With 3, iterations 0,
     * 1 and 2 run. A value of 0 or 1 still yields one iteration, because the walker has already
     * begun iteration 0 before repeatEnd is asked.
     */
    private int nRepeats = DEFAULT_N_REPEATS;
    private static final boolean DEFAULT_INCLUDE_IMAGES = true;
    /**
     * When false, image() skips only picture elements. Barcode and QR code elements still get
     * their text values.
     */
    private boolean includeImages = DEFAULT_INCLUDE_IMAGES;

    /**
     * Root of the generated data. All objects built by the callbacks hang below it, and toString
     * serializes it.
     */
    protected final JSONObject jsonRoot = newJSONObject();

    /**
     * The object that callbacks write into when an element has no nesting. It starts as the root,
     * is replaced by push in repeatBegin, and is restored by pop in repeatEnd.
     */
    private JSONObject currentJsonObject = jsonRoot;
    /**
     * Holds the objects that were current before each open repeat iteration. repeatBegin pushes
     * nothing when it returns false, so the walker must call repeatEnd only after a repeatBegin
     * that returned true; otherwise pop restores the wrong object or throws on an empty stack.
     */
    private Stack currentObjectLineage = new Stack<>();

    public JSONDummyDataTemplateStructureProcessor()
    {
    }

    /**
     * @return the includeImages
     */
    public boolean isIncludeImages()
    {
        return includeImages;
    }

    /**
     * @param includeImages to set
     */
    public void setIncludeImages(boolean includeImages)
    {
        this.includeImages = includeImages;
    }

    /**
     * @return the nRepeats
     */
    public int getnRepeats()
    {
        return nRepeats;
    }

    /**
     * @param nRepeats the nRepeats to set
     */
    public void setnRepeats(int nRepeats)
    {
        this.nRepeats = nRepeats;
    }

    @Override
    public void start()
    {
        // Only the counter is reset here. jsonRoot and the stack keep their contents, so running
        // the same processor a second time adds to the existing tree.
        this.dataIdx = 1;
    }

    @Override
    public void finish()
    {
    }

    @Override
    public void field(TemplateStructureElement field)
    {
        // An expression is not itself a key. Each data lookup it reads gets its own placeholder,
        // so an expression reading a and b adds both "a" and "b".
        if (field.isExpression())
        {
            if (field.getExpression().getDataLookups() != null)
            {
                for (int i = 0; i < field.getExpression().getDataLookups().length; i++)
                {
                    AbstractStructureElement.FieldSectionElement exprField = field.getExpression().getDataLookups()[i];
                    if (ignoreKey(exprField))
                    {
                        continue;
                    }
                    addField(exprField);
                }
            }
        }
        else
        {
            if (ignoreKey(field))
            {
                return;
            }
            addField(field);
        }
    }

    private void addField(TemplateStructureElement field)
    {
        addField(field, null);
    }

    /**
     * Chooses the target object: the current object, or the object reached through the element's
     * nesting. It then writes either the given value or a generated one.
     */
    private void addField(TemplateStructureElement field, String value)
    {
        final String fieldName = field.getName();

        JSONObject addToObject = currentJsonObject;
        if (field.getContainingNest() != null)
        {
            addToObject = createPath(field.getContainingNest());
        }
        // The has check runs before the value is computed, so a name met a second time keeps its
        // first value and does not consume a counter number.
        if (addToObject != null && !addToObject.has(fieldName))
        {
            try
            {
                addToObject.put(fieldName, value == null ? getValueForField(field) : value);
            }
            catch (JSONException e)
            {
                // ignored
            }
        }
    }

    @Override
    public void image(TemplateStructureElement image)
    {
        final String fieldName = image.getName();
        // Only the embedded picture is left out; barcode and QR code values are plain text.
        if ((!includeImages && !image.isQRCode() && !image.isBarcode()) || ignoreKey(image))
        {
            return;
        }

        JSONObject addToObject = currentJsonObject;
        if (image.getContainingNest() != null)
        {
            addToObject = createPath(image.getContainingNest());
        }
        if (addToObject != null && !addToObject.has(fieldName))
        {
            try
            {
                // The QR code test comes first, so an element flagged as both a QR code and a
                // barcode gets the QR value.
                addToObject.put(fieldName,
                    image.isQRCode() ? DUMMY_QRCODE
                        : image.isBarcode() ? DUMMY_BARCODE : DUMMY_BASE64_IMAGE);
            }
            catch (JSONException e)
            {
                // ignored
            }
        }
    }

    @Override
    public void templateReference(TemplateStructureElement ref)
    {
        // A static reference names a fixed template and reads no data, so it gets no key.
        if (ref.isTemplateReferenceStatic())
        {
            return;
        }
        if (ignoreKey(ref))
        {
            return;
        }

        addField(ref);
    }

    @Override
    public boolean repeatBegin(TemplateStructureElement section, int iterationIdx)
    {
        final String rsName = section.getName();
        if (ignoreKey(section))
        {
            return false;
        }

        JSONObject addToObject = currentJsonObject;
        if (section.getContainingNest() != null)
        {
            addToObject = createPath(section.getContainingNest());
        }

        // opt returns null when the key is absent, which leads to three cases. An absent key gets
        // a new array, an existing array is reused, and any other value, such as a placeholder
        // written earlier by a field of the same name, is replaced by a new array.
        final Object repeatSection = addToObject.opt(rsName);

        final org.json.JSONArray repeat;
        if (repeatSection == null)
        {
            repeat = new org.json.JSONArray();
            try
            {
                addToObject.put(rsName, repeat);
            }
            catch (JSONException e)
            {
                // ignored
            }
        }
        else if (repeatSection instanceof org.json.JSONArray)
        {
            repeat = (org.json.JSONArray) repeatSection;
        }
        else
        {
            // add the repeating section as an array to this object
            repeat = new org.json.JSONArray();
            try
            {
                addToObject.put(rsName, repeat);
            }
            catch (JSONException e)
            {
                // ignored
            }
        }

        // If the section was already filled by an earlier occurrence, the item at this index is
        // reused. Fields from both occurrences then merge into one item: with three items present,
        // iteration 1 writes into item 1 again.
        if (repeat.length() > iterationIdx)
        {
            // recycle objects
            try
            {
                addToObject = (JSONObject) repeat.get(iterationIdx);
            }
            catch (JSONException e)
            {
                // ok to swallow
            }
        }
        else
        // create a new object
        {
            // Iterations arrive in order 0, 1, 2, so each new object is put at the next free index
            // and the array grows by one per iteration.
            addToObject = newJSONObject();
            try
            {
                repeat.put(iterationIdx, addToObject);
            }
            catch (JSONException e)
            {
                // ignored
            }
        }

        // push stack
        push(addToObject);
        // Returning true tells the walker to visit this section's body for this iteration, with
        // the pushed object as the current one.
        return true;
    }

    @Override
    public boolean repeatEnd(TemplateStructureElement section, int iterationIdx)
    {
        // pop stack
        pop();

        // Restores the enclosing object and decides on another pass. With nRepeats 3, index 0
        // gives 0 < 2, which is true; index 1 gives 1 < 2, which is true; index 2 gives 2 < 2,
        // which is false, so the walker stops after three iterations.
        return iterationIdx < nRepeats - 1;
    }

    @Override
    public void conditionalBegin(TemplateStructureElement section)
    {
        // Expression conditions are handled as in field(): each lookup becomes a generated
        // placeholder.
        if (section.isExpression())
        {
            if (section.getExpression().getDataLookups() != null)
            {
                for (int i = 0; i < section.getExpression().getDataLookups().length; i++)
                {
                    AbstractStructureElement.FieldSectionElement exprField = section.getExpression().getDataLookups()[i];
                    if (ignoreKey(exprField))
                    {
                        continue;
                    }
                    addField(section.getExpression().getDataLookups()[i]);
                }
            }
        }
        else
        {
            if (ignoreKey(section))
            {
                return;
            }
            // A plain condition gets the text "true" instead of a counter value, and it consumes
            // no counter number.
            addField(section, "true");
        }
    }

    @Override
    public void conditionalEnd(TemplateStructureElement section)
    {
    }

    @Override
    public String toString()
    {
        try
        {
            // Pretty-prints with an indent of two spaces. If serialization throws, the method
            // returns null instead of any text.
            return jsonRoot.toString(2);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    private String getValueForField(TemplateStructureElement field)
    {
        // Each branch consumes exactly one counter number. A hyperlink with dataIdx 4 gives
        // "example.com item 4", a bar, and a fixed target, and leaves dataIdx at 5. An HTML
        // reference wraps the value in bold and italic tags. Anything else is plain "valueN".
        if (field.isHyperlink())
        {
            final String linkName = "example.com item " + dataIdx++;
            final String linkTarget = "http://example.com/";
            return linkName + "|" + linkTarget;
        }
        if (field.isHtmlRef())
        {
            return "<b><i>value" + dataIdx++ + "</i></b>";
        }
        return "value" + dataIdx++;
    }

    private static boolean ignoreKey(TemplateStructureElement element)
    {
        // Expressions, variable reads and function calls never name a data key of their own.
        if (element.isExpression() || element.isVariableGetField()
            || element.isFunctionCall())
        {
            return true;
        }
        if (element.isConditionalSection())
        {
            // A conditional named literally true or false tests a constant, so it needs no data.
            if (element.getName().equals("true") || element.getName().equals("false"))
            {
                return true;
            }
        }
        final String key = element.getName();
        // Skips empty names, the text "null", names starting with $, and names that start with {
        // once trimmed. For example, "$x" and " {a}" are both ignored.
        return (StringUtilities.isEmpty(key) || key.equals("null")) ||
            key.startsWith("$") || key.trim().startsWith("{");
    }

    /**
     * Creates the current path objects specified by the {@link NestedStructureDetails}
     * given if it doesn't already exist. If the current path exists but is an
     * incompatible type a new path is created. The path generated always
     * generates objects (not arrays).
     * <p>
     * The path is then returned.
     */
    private JSONObject createPath(NestedStructureDetails details)
    {
        // Starts at the current object, not the root, so nested names inside a repeat iteration
        // resolve within that iteration's object.
        JSONObject addToObject = currentJsonObject;
        TemplateStructureElement elem = details.getRoot();
        while (elem != null)
        {
            String elemName = elem.getName();
            // Each level is matched by name. A missing level is created as an object, an existing
            // object is entered, and any other value is handled below.
            Object existing = addToObject.opt(elemName);
            if (existing == null)
            {
                JSONObject nextLevelNode = newJSONObject();
                try
                {
                    addToObject.put(elemName, nextLevelNode);
                }
                catch (JSONException e)
                {
                    // ignored
                }
                addToObject = nextLevelNode;
            }
            else if (existing instanceof JSONObject)
            {
                addToObject = (JSONObject) existing;
            }
            else if (existing instanceof org.json.JSONArray)
            {
                // For an array, the first element is used as this level, so nested fields under a
                // repeat section land in its first item.
                org.json.JSONArray arr = (org.json.JSONArray) existing;
                Object obj;
                if (arr.length() == 0)
                {
                    obj = newJSONObject();
                }
                else
                {
                    obj = arr.opt(0);
                }
                if (obj instanceof JSONObject)
                {
                    addToObject = (JSONObject) obj;
                }
            }
            else
            {
                // the existing value isn't an object type
                // create a new one down this path
                JSONObject nextLevelNode = newJSONObject();
                // A plain value at this name is removed and replaced by an empty object so that
                // the path can continue below it.
                addToObject.remove(elemName);
                try
                {
                    addToObject.put(elemName, nextLevelNode);
                    addToObject = nextLevelNode;
                }
                catch (JSONException e)
                {
                    // ignored
                }

            }

            // Only the first substructure is followed, so the nesting is read as a single chain. A
            // root a with sub b with sub c yields current.a.b.c and returns the object for c.
            if (elem.getSubStructures() != null && elem.getSubStructures().size() > 0)
            {
                elem = (TemplateStructureElement) elem.getSubStructures().get(0);
            }
            else
            {
                elem = null;
            }
        }
        return addToObject;
    }

    /**
     * Makes the given JSONObject current, saving the previous current one on the stack.
     *
     * @param currentPosition the new current object
     */
    private void push(JSONObject currentPosition)
    {
        currentObjectLineage.push(currentJsonObject);
        currentJsonObject = currentPosition;
    }

    /**
     * Restores the previous current JSONObject from the stack.
     *
     * @return the restored current object
     */
    private JSONObject pop()
    {
        // The cast holds because push only ever stores JSONObjects.
        currentJsonObject = (JSONObject) currentObjectLineage.pop();
        return currentJsonObject;
    }

    private static final String getDummyImage()
    {
        // Called once during class initialization to build DUMMY_BASE64_IMAGE.
        return "iVBORw0KGgoAAAANSUhEUgAAAD8AAAA5CAIAAAAOZGSVAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAAadEVYdFNvZnR3YXJlAFBhaW50Lk5FVCB2My41LjEwMPRyoQAADj9JREFUaEPVmXdwVdUaxbGPdaxjr2NDsZdRrKMOo2PvY8U22CvSO48WIHTpEGmhJ/TeAiSAJCRApBkMEEhIQu+E8r3fOXufffY5t+TG9/5xj+Mg3uSuu87vW3vtfau1/DcvR329tmL/06CdNOogjTtKs87SPFladpXW3aRND2nXS9r/Jkl9pFM/Se4vXQdK90HSM0V6DZHeQ6XvcOmfKgNHyuDRkjJGhoyTYWkyYoKMnCijJsnYKTJumqTNkAkzZdJsmTJHps6TGQtkZobMXiRzM2V+lmQslYXLJHO5ZOXI0hXyR55kr5IVqyX3T1m5Rlavkz83yNoCWb9RNvwtBZskivr67aQh0pOkaSdHeosu0qqb/Ke7tO3pSu8tnfpK5/7SZYB0GyQ9Bkuv37X0fiNkQKoMGuVJHy/D0yXVlT4G6VNl/HRJnykTZ8lkpM+V6fMd6bMWypzFMi9LFixxpC/+Q7KyZckKWZYny1dKzirJzdfS89fLmr9knSd94+YI9fUxvr00SpImrvFIx3ikK+M79JaOfaQzxiMd4wc7xv82RPoMc6RjPNIx/vexMhTpaZLqGj96soxF+jRJn+FId4yfK9Nc45GO8fMwfolj/KI/JBPpGJ/rSHeMz5e8P2XVWkc6xq9zjf+r0JFeuCVCvWFGGW+Y0cZ7zGA8zPQIMjMgxEx6kJnpAWaU8YYZbXyQmZwgMxhvmPl7i2wqCqp3mGkfj5mOQWZ6uswo4w0zGB9gZnIVmHGMhxnXeMOMMt4wo40vks3bLPWJM+MMq8WMPaxIx3iYUcNqmGFYK2dmuWbGDKvNjBpWw8ymrbKl2FIPM86wWsxgfICZvkFmvGFVzPjD6jLjD6vFjGO8xQzGB5jJdphhWDUz3rBGZWbLNikq8dQrZjAe6cp4wwzGB5gZGI8ZZ1iRPkEz4xgPM67xhhllvGEG4yOZYVgDzBQEmdkqRcWybbun3mGmg2YmFPCKGWdYLWYY1sqZmRJkZk6AGWdYLWacYbWYYViRbgc80jHeMLO1RIqNejvgFTP+sFrMOMPqMXP06NEdO3YUFhZmZWWlpaX1798/KSmpdevWXbp0GTp06NKlS8vKymCGYU2cGcd4i5nIgIcZhhVmML6kzFMfixnHeJjpF2Bmz549ixYt+vXXXx955JEbb7zxtttue+65577++uvOnTv37t27V69efIy6deu+8sortWrVatCgwcqVKxnWADOZQWZyfGY2btyYkpKyfv16w4w/rC4zGI/04lLZXu6pj1UKNDNeKdi1a9fEiRNfeumlK6644o477mjTps3atWsPHTokMRbPJzs7++eff65Zs+a4ceP8gHelY3wkM7zsmmuu6dmzZ4gZZ1iRvk0zs71MSnd46mMFvF0K8KNevXqXXnrpnXfeyW/fvn378ePHkXjy5EkQmj179g8//FC9evXzzz+/WrVqp512Gq988cUX+/btu3//fj7GgAED3nzzzdzcXD/gXWb8UrBaDh8+3KFDh3PPPffLL7+MzoxrfEmplJZL2U5Pvc2MP6wuM6oUrFmzBjZQ9uqrry5fvryiokK5qxYfgIcwaNCgRo0affPNNz/99NP3339fu3Ztng+f5KyzzuIv161bx0/xv+BKD6vFjGN8vuzdu/fJJ5889dRThwwZEioFAWbKpGyH7NjlqY9kxi6S5eXlzZo1u+CCC+A7IyPjyJEjWrW3jh07VlBQMHz48IYNG37yySdvvfXWu++++8UXXzRv3nzq1KkMSYsWLdBUp04dfpaXfffdd6FSYIrkM888wytHjx4dCHiXGYYVZhhWmCnfKTt3e+rjMzNs2LBbbrnlwgsv5LGCgVKM31i1cOHCzz777PHHH2/VqhU5w+e0SwFmM7Ldu3f/8ccfAZo5wVqGZ8mSJQxDZCkgZ95++22e2KpVqwwzqhQYZhhWmMH4XXs89RgfYMYqkgcOHGjatOnZZ5/98MMPk4Zkwu7du3NycpDC23z88cd5eXl4X2mRRDGfgfHg+fAEZs6cmZycrJmxSgHE84h4lxAzzrBazGD87r2e+jhFcvXq1Yr4Bx54AGMaN2789NNP33TTTd9+++3WrVurWiTbt2/fp08fJoen16RJk/z8fCfgrSJJ4OIIkvbt22eXAs1MuWYG6Xv2eeptZkJFks2IUQP68847D3guueSSd955B791kfRKQeJFkkno2LEj8QJXL7/8MsNql4K2bdted911NWrU2LRpUxxmkL5vv6c+khlTCsgK9tFHH330scce+/DDDydNmnTw4ME4pQBNlRZJBjc9PR37ydNly5aZUgCBTPyZZ55JTDFFfilwmWFYDTN798v+A556n5mIIolWZgjDAJdcj1Mkd+7cyUcl2hFRaSkgkQgA5p4nqaSrgH/ooYfUdsH2ophxjLeYMcYfOOipx3jNTLAUqCLJboqj8YtkamrqmDFj5s+fX1JSEigFrnS/FHg5QxjAPfZjtl0kaR+ov++++0yR1My4xhvpGH/wkKce4wNF0rspSLBIsst+9dVXDDQVSDETKgWKmVApIF54fbdu3YqKilQp4KEp9QRaqBSEmEH6ocOeesWMP6zW4cNp8PbhY3yAGVgiAdkNiHxy0AyrYiZUCkJFcsWKFdPdtXjxYlUK2C5uvvlmdiuCTjPjlYIQM0g/fMRTbzPjDOvv/k2BOnz4NwUuMxivmPnll1/OOOOMq6++OjMzM1aRdIwPFklyhoAnE9mY582bB3KqFNBHGFnst4ukYQbjDTNIP3rUU28XScWMOfXZzJjbJcXM2LFjCdBTTjnltddeq+rtksoZ6iq/ZPz48apIsh+DDccDxYxdClTAI10Zf+SoVBzz1NsBH+d2yWYGRm+//faLL74Ytzid/LPbJTY+GhRppkoBZwbqMdmlmAFFRoIQs5nRxlfIseOeelUKQsxgfIAZ73ZJMQOvbMBsYeeccw45YwJeMeMPq8tM1NslZNE+nnjiidLSUqSzPd111130Jc1MmXCWGDhwII1tw4YNZlgVMxh//ISnXjFTpdslWiSnp1tvvfWqq66KxUyoSIZKAYmOes5fqkhSovhtfBLFzJYtW8jN559/nn+ztfFitmfNTIVwsjhx0lNvM2MPqwr4qLdLF110ET699957nLOojfGYCRZJUwporPfffz+nAlUkYQbuTcBzVGDH5fHyRvfee+9HH31EImlmjsmJE07P1ert2yXFjBlWmGFnKS4u1sPqFknOIpyAZs2a1aNHD9RDJ9IxPrIU+MwEb5fAhqR68MEHVZHksMaTNKVg8+bNV155JdHJEJNpLB4L+z1KFDMnT1rq4zMzePDgBQsWOD9ZUQEzdAd2E34dOPL3l112GcltmPED3mWGYY1kBuPp9/g6Y8YMVSTRSmM1RbJdu3bsIUjnFPrss8+efvrpDNgLL7yA/QwrzKil1ce6XYKZadOm8eA4ldLpqSUwQ6/ikEE9JLB5CPyB3htixi4FKuBtZjjuXH/99YwjCsguRqhfv36GGXZASihNk2MxXY2OSLclG5CBesWMWlp9rBtJwoTBAhK6AGcURodqRSMgJT///HMeAsTzZPApVAoUMybgFTMYzwNEzeuvv87uxttzCqlbt279+vXtUsDgco7BaY5BfDaGAXc4TE6ePJn/VMyopdXbzPgBnybs4XjAU7vhhhv4GBRaDhaMGs+UMwTqGVY+IQQDj89MxI0klFNpOIvgN6cqniHvzZ+RSNTYRZJSkJ2dXb16dUBSAU/q80bkjM2MWlp9JDOqFNAZO3XqBOIMkDqVt27dmg+Deh4rTqicwU5YwnjNTLAUKGZ4MZGn3jU3N5eYv+eee+jeqkiaUoAX+EV9CJQCN2cY1tDS6iOZUUUSTliQTXjRueGvZs2aSGcxT7iihhVrOTeSP5FFkteUlZURWQUFBXPnzqVXXnvttZdffjlH9cjbpcLCQloa+6Dam+xSQMDbzKil1TvGxy6SPGJ1liW5OJ4jnR3qjTfeYIbMsDIS5AZo+qXAZQbjObKMHDmyQYMGtWvXZu8kqZyd1b6RdIskp01+LSkcKpKqFNjDapZWj/FINwEfKgWonDJlCimmEEL9Bx98wOkOju0iCfo8kJSUFB3wVilQhw//diniRpIIhiUeUWSRVMxEGs/S6hUzZlhVkTSlgAMrc0MUcGTGHrgkZwgEzlyhIsnbc9L79NNPVZE0AR/rRpINZMSIEdA4YcKE6EXSKwVRl1ZvM+OXAqQHbwrYAonOOnXqsLlGLwV5DugZGRnkEj2CmdHGR9xIgnjz5s1r1KjRtWtXrLFPfaEiGZUZtbT6SGai3i6RGzRBxDnSKyuSo0aNooHdfffdVAD2iuTk5KSkJD78U089RbV+//33iU5SyD58RC2SUZlRS6v3manK7ZJiJn6RxHjShohkoOfMmcMfIJDnU/nhIy4zamn1GB+1SCZyuxS/SCpm/GGNe7sUYMYrknGWVq+Y8U99LjNV+ppSMxMsklG/pjRFMtZNQSLMqKXV28yY26WEvqZ0mYlVJJGuhtW+kTSlIPJ2yTATWQqiLq1e3RQEmHGNN8z4pz5XOsZXWiRjfU2pmYl2u5Q4M2pp9aHbpX/2NaUpkqGAD31NWTkz0UpB1KXV+wHvMvO/fE2pmDEBr5jxS4HLTKzbpcSZUUurx3hVCmxmYt0uRS2SoVIQlRlTJE3AB5jxSkHiS6tXzKhSYAI+6o0kxkcyw7DGYyZYJE3AK2b8YXWZSdx4llavSoFiJhTwihk/4F1mIosk0mOVgkRuJCstBVGXVm+XgjjMmFKgmHGMt5jB+HhfUybATILDapZWH2KmSjeSZlgVM/6wusxg/P+lFERdWn3VSkG0G8kQM1UrBVVnRi2t/t+6Wrb8LzM4nslJsmY8AAAAAElFTkSuQmCC";
    }

    /**
     * Every object, the root included, is made here.
     */
    private static JSONObject newJSONObject()
    {
        JSONObject job = new JSONObject();
        return job;
    }

}
