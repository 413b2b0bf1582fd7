/*
 * Reads a binary Android manifest from a stream, one parser event at a time, and builds a compact
 * JSON summary of it: the version, the package, the declared permissions and the activities,
 * services, receivers and providers inside the application element. getApkInfo drives the parser
 * loop and keeps all parse state in local variables, such as which component is open and whether
 * the application element has started or ended. The helper methods turn typed attribute values
 * into text, decode packed dimension values and keep JSON arrays free of repeated strings. The
 * summary is assembled only when the parser reports the document's end or fails partway. Extended
 * mode adds processes, intent actions, permissions outside the platform namespace and markers for
 * unusual naming.
 */
package com.lantavia.scanner.server;

import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;

import com.bd.android.shared.BDLogging;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import thirdparty.sdcard.AXmlResourceParser;

/**
 * Every member is static, and the parse state lives in locals of getApkInfo, so separate calls
 * share nothing but constants.
 */
class ScanSDFile
{
    /**
     * Depths count the manifest root as 1, so its direct children are 2 and children of
     * application are 3, and actions are expected two levels below a component, at 5. A handler
     * ignores its tag at any other depth; for example, an activity at depth 4 is never recorded.
     */
    private static final int DEPTH_MANIFEST = 1;
    private static final int DEPTH_APPLICATION = 2;
    private static final int DEPTH_ACTIVITY = 3;
    private static final int DEPTH_USES_PERMISSION = 2;
    private static final int DEPTH_RECEIVER = 3;
    private static final int DEPTH_SERVICE = 3;
    private static final int DEPTH_PROVIDER = 3;
    private static final int DEPTH_USES_SDK = 2;
    private static final int DEPTH_ACTION = 5;

    /**
     * Returns the attribute's raw string only when its value type is 3, the same type that
     * getAttributeValue returns unchanged, and the attribute is not named package or sharedUserId;
     * otherwise it returns null. Callers probe a tag's attributes in order until one gives a
     * non-null result, so the result is the tag's first plain string, kept as a fallback name.
     */
    private static String getAttributeFirstStringValue(final AXmlResourceParser parser, final int i)
    {
        final int attributeValueType = parser.getAttributeValueType(i);
        final String attributeName = parser.getAttributeName(i);

        if (attributeValueType == 3)
        {
            if ((!attributeName.equals("package")) && (!attributeName.equals("sharedUserId")))
            {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Turns one typed attribute into text by testing its type code in order, and the first match
     * wins. The colour range 28 to 31 must be tested before the wider range 16 to 31, or colours
     * would print as decimal numbers. Any other type becomes a diagnostic string holding the raw
     * data and type in hex.
     */
    private static String getAttributeValue(final AXmlResourceParser parser, final int i)
    {
        final int attributeValueType = parser.getAttributeValueType(i);
        final int attributeValueData = parser.getAttributeValueData(i);
        if (attributeValueType == 3)
        {
            return parser.getAttributeValue(i);
        }
        if (attributeValueType == 2)
        {
            // Both reference forms put the resource id as eight hex digits after an optional
            // android: prefix, so data 0x7F040001 gives ?7F040001 here and @7F040001 below, and
            // 0x01010000 gives ?android:01010000.
            return String.format("?%s%08X", getPackage(attributeValueData), attributeValueData);
        }
        if (attributeValueType == 1)
        {
            return String.format("@%s%08X", getPackage(attributeValueData), attributeValueData);
        }
        if (attributeValueType == 4)
        {
            // The data word holds the float's IEEE bits, so it is reinterpreted, not converted:
            // data 0x3F800000 yields 1.0.
            return String.valueOf(Float.intBitsToFloat(attributeValueData));
        }
        if (attributeValueType == 18)
        {
            // Any nonzero data counts as true, not only 1.
            return attributeValueData != 0 ? "true" : "false";
        }
        if (attributeValueType == 5)
        {
            // The low four bits pick the unit, and complexToFloat reads the rest. For example,
            // data 0x00001001 decodes to 16.0 with unit index 1, giving 16.0dip.
            return Float.toString(ScanSDFile.complexToFloat(attributeValueData)) + ScanSDFile.DIMENSION_UNITS[attributeValueData & 0xF];
        }
        if (attributeValueType == 6)
        {
            // Uses the same layout as a dimension but with the fraction units: data 0x00006401
            // gives 100.0 with unit index 1, so 100.0%p.
            return Float.toString(ScanSDFile.complexToFloat(attributeValueData)) + ScanSDFile.FRACTION_UNITS[attributeValueData & 0xF];
        }
        if (attributeValueType >= 28 && attributeValueType <= 31)
        {
            // Colours print as eight hex digits, alpha included, for example #FF00FF00.
            return String.format("#%08X", attributeValueData);
        }
        if (attributeValueType >= 16 && attributeValueType <= 31)
        {
            // The remaining integer types, such as versionCode and the SDK levels, come back in
            // decimal so that callers can pass them to Integer.parseInt.
            return String.valueOf(attributeValueData);
        }
        return String.format("<0x%X, type 0x%02X>", attributeValueData, attributeValueType);
    }

    /**
     * Masks off the low byte in place instead of shifting it away, so each multiplier also divides
     * by 256. Radix 0 therefore gives a whole mantissa, and radix 1, 2 and 3 keep 7, 15 and 23
     * fraction bits. Example: 0x00001001 masks to 4096, its radix bits are 0, and 4096 times 1/256
     * gives 16.0. The sign bit is kept, so negative values stay negative.
     */
    static float complexToFloat(final int complex)
    {
        // Decodes the mantissa and radix of a complex (dimension or fraction) value

        return (complex & 0xFFFFFF00) * ScanSDFile.RADIX_MULTS[complex >> 4 & 0x3];
    }

    /**
     * Scans the array in order and compares each element's toString with value.toString, so the
     * string "5" matches the number 5 and two JSON objects match only when they serialise to the
     * same text. A JSONException while reading ends the scan with false. Each call walks the whole
     * array, so adding through it costs more as a list grows.
     */
    private static boolean containsValue(@NonNull final JSONArray jsonArray, @NonNull final Object value)
    {
        try
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                if (jsonArray.get(i).toString().equals(value.toString()))
                {
                    return true;
                }
            }
        } catch (final JSONException ignored)
        {
        }

        return false;
    }

    /**
     * Returns the summary. Under m it holds c, n, p, the component lists under a and the short
     * permission names under u; h holds the md5sum passed in, l is 0 when limited and 1 otherwise,
     * and w holds the naming markers in extended mode. filePath is only used in an error message.
     * The call throws for a document without a manifest root, for a component without a name, or
     * for a read failure right after the end was reported. It returns an empty object on an
     * IOException and null if an Error is caught.
     */
    static JSONObject getApkInfo(final String filePath, final InputStream inputStream, final String md5sum, final boolean extended, final boolean limited) throws Exception
    {
        // Holds the prefixes bound to the Android namespace on the manifest tag, and only
        // attributes with one of these prefixes count as the real name attributes. The list is
        // filled once, at the manifest tag, so any tag read before it sees an empty list.
        final ArrayList<String> androidPrefixes = new ArrayList<>();
        // Holds the component being built: it gets its name at the start tag and, in extended
        // mode, its actions and process at the end tag, and is then replaced by a fresh object.
        JSONObject component = new JSONObject();
        JSONArray activities = new JSONArray();
        // Holds the process values from the open component's own tag, gathered only in extended
        // mode and reset with each component.
        JSONArray process = new JSONArray();
        JSONObject fileParsed = new JSONObject();
        JSONObject fileManifest = new JSONObject();
        JSONObject fileManifestComponents = new JSONObject();
        JSONObject fileMd5 = new JSONObject();

        // Set when a component start tag arrives while another component is still open. The next
        // component end tag at depth 3 then only clears this flag, so the first component stays
        // open until its own end tag.
        boolean nestedComponent = false;
        JSONArray receiver = new JSONArray();
        JSONArray services = new JSONArray();
        JSONArray provider = new JSONArray();

        // Holds the action names of the open component, without repeats, and is reset each time a
        // component closes.
        JSONArray actions = new JSONArray();
        JSONArray usesPermissions = new JSONArray();
        // Holds permission names outside android.permission. in full; it is filled and output only
        // in extended mode.
        JSONArray usesPermissionsOther = new JSONArray();

        // Components count only while inApplication is set, which is after the application start tag.
        // They stop once applicationEnded marks that element's end.
        boolean applicationEnded = false;
        boolean inApplication = false;
        // Both levels stay 0 when no uses-sdk tag is seen, which makes the implied-permission rule
        // at the end apply.
        int minSdk = 0;
        int targetSdk = 0;
        // Set from the manifest's package attribute; component names that begin with it are stored
        // relative to it.
        String packageName = null;
        // parserStage holds the last event type. crashFound records that reading hit a failure or
        // a confirmed end, and it decides whether the end-of-document block returns a result.
        int parserStage;
        boolean crashFound;

        final AXmlResourceParser parser;
        parser = new AXmlResourceParser();
        // Collects one marker per oddity: c for a component without a name carrying an Android
        // prefix, and p for each uses-permission attribute that is not such a name. It is filled
        // in every mode but output only when extended.
        JSONArray wilds = new JSONArray();

        try
        {
            parser.open(inputStream);
            // Holds the tag name of the open component, or null between components. A component
            // start tag is only taken while this is null, and an end tag with the same name closes
            // the component.
            String currentCompnent = null;

            do
            {
                try
                {
                    // A failing next() is treated as an end of document with crashFound set, so
                    // the partial result gathered so far is returned instead of the exception.
                    parserStage = parser.next();
                    crashFound = false;
                } catch (final Exception ex)
                {
                    crashFound = true;
                    parserStage = 1;
                }

                // At a reported end, one more next() decides the outcome. An EOFException, a
                // second end or an earlier failure ends the scan with a result, and any other
                // exception marks the file malformed. Any other event is handled below as if the
                // document had gone on.
                if (parserStage == 1)
                {
                    try
                    {
                        parserStage = parser.next();
                    } catch (final EOFException e)
                    {
                        crashFound = true;
                    } catch (final Exception crash)
                    {
                        throw new Exception("Malformed file: " + crash.getMessage());
                    }

                    if (!crashFound && parserStage == 1)
                    {
                        crashFound = true;
                    }
                    // Handling a manifest start tag at depth 1 always writes both keys, so this
                    // check rejects a document that never had one, even when a partial result
                    // would otherwise be returned.
                    if (!fileManifest.has("c") || !fileManifest.has("n"))
                    {
                        throw new Exception("Malformed file: " + filePath);
                    }
                    if (crashFound)
                    {
                        // The platform grants these two permissions implicitly when both the
                        // minimum and target SDK are below 4, so they are added under their short
                        // names. With no uses-sdk tag both levels are 0 and the pair is added as
                        // well. containsValue keeps an explicit declaration from being listed
                        // twice.
                        if (minSdk < 4 && targetSdk < 4)
                        {
                            if (!containsValue(usesPermissions, "WRITE_EXTERNAL_STORAGE"))
                            {
                                usesPermissions.put("WRITE_EXTERNAL_STORAGE");
                            }
                            if (!containsValue(usesPermissions, "READ_PHONE_STATE"))
                            {
                                usesPermissions.put("READ_PHONE_STATE");
                            }
                        }
                        // Components reach these lists only at their end tags, so a component
                        // still open at the end is left out.
                        fileManifestComponents.putOpt("a", activities);
                        fileManifestComponents.putOpt("p", provider);
                        fileManifestComponents.putOpt("r", receiver);
                        fileManifestComponents.putOpt("s", services);
                        fileManifest.putOpt("a", fileManifestComponents);
                        fileManifest.putOpt("u", usesPermissions);
                        if (extended)
                        {
                            fileManifest.putOpt("usesPermissionsOther", usesPermissionsOther);
                        }

                        fileMd5.putOpt("m", md5sum);
                        fileParsed.putOpt("m", fileManifest);
                        fileParsed.putOpt("h", fileMd5);
                        // l is 0 for a limited scan and 1 otherwise; the limited flag changes
                        // nothing else in the parse.
                        fileParsed.putOpt("l", limited ? 0 : 1);
                        if (extended)
                        {
                            fileParsed.putOpt("w", wilds);
                        }
                        return fileParsed;
                    }
                }
                // Each handler below tests a different tag name, so one start tag runs at most one
                // of them, and they share the scratch locals declared here.
                if (parserStage == XmlResourceParser.START_TAG)
                {
                    final int namespaceStart;
                    final int depth;
                    final int namespaceEnd;
                    final String tag;
                    int index;
                    String aaName;
                    String prefix;
                    String targetNameActivity = null;
                    String targetNameDefault = null;
                    tag = parser.getName();
                    depth = parser.getDepth();
                    // Only the first application element at depth 2 opens the component scope.
                    // After its end tag, applicationEnded blocks any later application element and
                    // every component handler.
                    if (tag.equals("application") && depth == DEPTH_APPLICATION && !applicationEnded)
                    {
                        // In non-extended mode nothing about the application tag itself is
                        // recorded.
                        if (!extended)
                        {
                            inApplication = true;
                        } else
                        {
                            // Both are kept across the attributes, so each pass stores the name
                            // and processes seen so far.
                            JSONArray applicationProcess = new JSONArray();
                            String applicationName = null;
                            // An application tag with no attributes writes neither name nor
                            // process. When no name attribute has been seen yet, the literal
                            // string null is stored, not a JSON null.
                            for (index = 0; index != parser.getAttributeCount(); index++)
                            {
                                aaName = parser.getAttributeName(index);

                                if (aaName.equals("name"))
                                {
                                    applicationName = getAttributeValue(parser, index);

                                }
                                if (aaName.equals("process"))
                                {
                                    applicationProcess.put(getAttributeValue(parser, index));
                                }
                                if (applicationName == null)
                                {
                                    fileManifestComponents.putOpt("name", "null");
                                } else
                                {
                                    fileManifestComponents.putOpt("name", applicationName);
                                }
                                fileManifestComponents.putOpt("process", applicationProcess);

                            }
                            inApplication = true;
                        }
                    }

                    if (tag.equals("manifest") && depth == DEPTH_MANIFEST)
                    {
                        // The counts at depth - 1 and at depth bracket just the namespaces
                        // declared on this tag, the root.
                        namespaceStart = parser.getNamespaceCount(parser.getDepth() - 1);
                        namespaceEnd = parser.getNamespaceCount(parser.getDepth());
                        index = namespaceStart;
                        prefix = null;
                        aaName = null;
                        int attributesFound = 0;
                        int versionCode = Integer.MIN_VALUE;
                        for (; index < namespaceEnd; index++)
                        {
                            aaName = parser.getNamespaceUri(index);
                            // Each non-empty prefix bound to the Android namespace is accepted;
                            // for example, xmlns:a bound to it adds a.
                            if (aaName != null && aaName.equals(DEFAULT_NAMESPACE))
                            {
                                aaName = parser.getNamespacePrefix(index);
                                prefix = aaName;
                                if (aaName == null || aaName.equals(""))
                                {
                                    continue;
                                }
                                androidPrefixes.add(aaName);
                            }
                        }
                        // prefix holds the prefix of the last Android binding, so android is added
                        // when there was no binding or the last one was empty. A manifest that
                        // declares no Android namespace therefore still gets the list [android].
                        if (prefix == null || prefix.equals(""))
                        {
                            androidPrefixes.add("android");
                        }
                        // Attributes are matched by name alone, whatever their prefix. The loop
                        // stops once three matches have been counted, so later attributes are not
                        // probed for the fallback string either.
                        for (index = 0; index != parser.getAttributeCount(); index++)
                        {
                            // Take first attribute string value as default (if needed).
                            if (targetNameActivity == null)
                            {
                                targetNameActivity = getAttributeFirstStringValue(parser, index);
                            }
                            prefix = parser.getAttributeName(index);
                            if (prefix.equals("versionCode"))
                            {
                                // A versionCode whose text does not parse, such as a reference
                                // printed as @7F..., is stored as 0.
                                versionCode = 0;
                                try
                                {
                                    versionCode = Integer.parseInt(getAttributeValue(parser, index));
                                } catch (final Exception ignored)
                                {
                                }
                                fileManifest.putOpt("c", versionCode);
                                attributesFound++;
                            }
                            if (prefix.equals("versionName"))
                            {
                                targetNameDefault = getAttributeValue(parser, index);
                                fileManifest.putOpt("n", targetNameDefault);
                                attributesFound++;
                            }
                            if (prefix.equals("package"))
                            {
                                packageName = getAttributeValue(parser, index);
                                fileManifest.putOpt("p", packageName);
                                attributesFound++;
                            }
                            if (attributesFound == 3)
                            {
                                break;
                            }
                        }
                        // With no versionCode attribute, c is written as 0 so that the
                        // end-of-document check still passes.
                        if (versionCode == Integer.MIN_VALUE)
                        {
                            versionCode = 0;
                            fileManifest.putOpt("c", versionCode);
                        }
                        // Without versionName, n falls back to the first plain string attribute.
                        // It takes the version code as text when the code is 0 or no such string
                        // exists: code 7 with no strings gives n = 7, code 7 with a first string s
                        // gives s, and code 0 gives 0.
                        if (targetNameDefault == null)
                        {
                            if (versionCode == 0 || targetNameActivity == null)
                            {
                                targetNameActivity = Integer.toString(versionCode);
                            }
                            fileManifest.putOpt("n", targetNameActivity);
                        }
                    }
                    if ((tag.equals("activity-alias") && depth == DEPTH_ACTIVITY && !applicationEnded))
                    {
                        // Components are only parsed inside the application tag
                        if (inApplication)
                        {
                            // The alias is named after its targetActivity value, not its own name
                            // attribute, and no process values are gathered for it.
                            if (currentCompnent == null)
                            {
                                targetNameActivity = null;
                                aaName = targetNameActivity;
                                index = 0;
                                prefix = null;
                                int targetFound = 0;
                                // Only the first targetActivity with an Android prefix is taken.
                                // One with another prefix, or with none, is only kept as a
                                // fallback, and the last such one wins.
                                while (index != parser.getAttributeCount())
                                {
                                    if (targetNameActivity == null)
                                    {
                                        targetNameActivity = getAttributeFirstStringValue(parser, index);
                                    }
                                    final String atributeName = parser.getAttributeName(index);
                                    final String atributePrefix = parser.getAttributePrefix(index);

                                    if (atributeName != null)
                                    {

                                        if (atributeName.equals("targetActivity") && targetFound == 0)
                                        {
                                            if (!androidPrefixes.contains(atributePrefix))
                                            {
                                                aaName = getAttributeValue(parser, index);
                                            } else
                                            {
                                                prefix = getAttributeValue(parser, index);
                                                targetFound = 1;
                                            }
                                        }
                                    }
                                    index++;
                                }
                                // With no Android-prefixed targetActivity, a c marker is added,
                                // and the name comes from an unprefixed targetActivity or, failing
                                // that, from the tag's first plain string attribute.
                                if (targetFound == 0)
                                {
                                    wilds.put("c");
                                    if (aaName == null && targetNameActivity != null)
                                    {
                                        aaName = targetNameActivity;
                                    }
                                } else
                                {
                                    aaName = prefix;
                                }
                                // Names are stored relative to the package: with package
                                // com.ex.app, com.ex.app.Main becomes .Main, a bare Main becomes
                                // .Main, and org.lib.Svc is kept whole.
                                if (aaName != null)
                                {
                                    if (aaName.startsWith(packageName))
                                    {
                                        component.put("name", aaName.substring(packageName.length()));
                                    } else if (!aaName.contains("."))
                                    {
                                        component.put("name", "." + aaName);
                                    } else
                                    {
                                        component.put("name", aaName);
                                    }
                                }
                                // A component with no usable name stops the whole scan with an
                                // exception instead of being skipped.
                                if (component != null && !component.has("name"))
                                {
                                    throw new Exception("Malformed file: activity-alias without NAME");
                                }
                                // Marks the component as open; its end tag later files it into its
                                // list.
                                currentCompnent = tag;
                            } else
                            {
                                nestedComponent = true;
                            }
                        }
                    }
                    // Takes the same naming steps as the alias handler but reads the name
                    // attribute. In extended mode every process attribute is collected for the
                    // component, whatever its prefix.
                    if (tag.equals("activity") && depth == DEPTH_ACTIVITY && !applicationEnded)
                    {
                        if (inApplication) {
                            if (currentCompnent == null) {
                                targetNameActivity = null;
                                aaName = targetNameActivity;
                                index = 0;
                                prefix = null;
                                int targetFound = 0;
                                while (index != parser.getAttributeCount()) {

                                    if (targetNameActivity == null) {
                                        targetNameActivity = getAttributeFirstStringValue(parser, index);
                                    }
                                    final String atributeName = parser.getAttributeName(index);
                                    final String atributePrefix = parser.getAttributePrefix(index);

                                    if (atributeName != null) {
                                        if (atributeName.equals("name") && targetFound == 0) {
                                            if (!androidPrefixes.contains(atributePrefix))
                                            {
                                                aaName = getAttributeValue(parser, index);
                                            } else
                                            {
                                                prefix = getAttributeValue(parser, index);
                                                targetFound = 1;
                                            }
                                        }

                                        if (extended && atributeName.equals("process"))
                                        {
                                            process.put(getAttributeValue(parser, index));
                                        }
                                    }

                                    index++;
                                }
                                if (targetFound == 0)
                                {
                                    wilds.put("c");
                                    if (aaName == null && targetNameActivity != null)
                                    {
                                        aaName = targetNameActivity;
                                    }
                                } else
                                {
                                    aaName = prefix;
                                }
                                if (aaName != null)
                                {
                                    if (aaName.startsWith(packageName))
                                    {
                                        component.put("name", aaName.substring(packageName.length()));
                                    }
                                    else if (!aaName.contains("."))
                                    {
                                        component.put("name", "." + aaName);
                                    }
                                    else
                                    {
                                        component.put("name", aaName);
                                    }
                                }
                                if (component != null && !component.has("name"))
                                {
                                    throw new Exception("Malformed file: activity without NAME");
                                }
                                currentCompnent = tag;
                            } else
                            {
                                nestedComponent = true;
                            }
                        }
                    }
                    // Services follow the activity steps exactly, including process collection,
                    // and are filed into the service list when they close.
                    if (tag.equals("service") && depth == DEPTH_SERVICE && !applicationEnded)
                    {
                        if (inApplication)
                        {
                            if (currentCompnent == null)
                            {
                                targetNameActivity = null;
                                aaName = targetNameActivity;
                                index = 0;
                                prefix = null;
                                int targetFound = 0;
                                while (index != parser.getAttributeCount())
                                {

                                    if (targetNameActivity == null)
                                    {
                                        targetNameActivity = getAttributeFirstStringValue(parser, index);
                                    }
                                    final String atributeName = parser.getAttributeName(index);
                                    final String atributePrefix = parser.getAttributePrefix(index);

                                    if (atributeName != null)
                                    {
                                        if (atributeName.equals("name") && targetFound == 0)
                                        {
                                            if (!androidPrefixes.contains(atributePrefix))
                                            {
                                                aaName = getAttributeValue(parser, index);
                                            } else
                                            {
                                                prefix = getAttributeValue(parser, index);
                                                targetFound = 1;
                                            }
                                        }
                                        if (extended && atributeName.equals("process"))
                                        {
                                            process.put(getAttributeValue(parser, index));
                                        }
                                    }
                                    index++;
                                }
                                if (targetFound == 0)
                                {
                                    wilds.put("c");
                                    if (aaName == null && targetNameActivity != null)
                                    {
                                        aaName = targetNameActivity;
                                    }
                                } else
                                {
                                    aaName = prefix;
                                }

                                if (aaName != null)
                                {
                                    if (aaName.startsWith(packageName))
                                    {
                                        component.put("name", aaName.substring(packageName.length()));
                                    }
                                    else if (!aaName.contains("."))
                                    {
                                        component.put("name", "." + aaName);
                                    }
                                    else
                                    {
                                        component.put("name", aaName);
                                    }
                                }
                                if (component != null && !component.has("name"))
                                {
                                    throw new Exception("Malformed file: service without NAME");
                                }
                                currentCompnent = tag;
                            } else
                            {
                                nestedComponent = true;
                            }
                        }
                    }
                    // Receivers are named the same way, and their actions at depth 5 are collected
                    // while the receiver is open.
                    if (tag.equals("receiver") && depth == DEPTH_RECEIVER && !applicationEnded)
                    {
                        if (inApplication)
                        {
                            if (currentCompnent == null)
                            {
                                targetNameActivity = null;
                                aaName = targetNameActivity;
                                index = 0;
                                prefix = null;
                                int targetFound = 0;
                                while (index != parser.getAttributeCount())
                                {
                                    if (targetNameActivity == null)
                                    {
                                        targetNameActivity = getAttributeFirstStringValue(parser, index);
                                    }
                                    final String atributeName = parser.getAttributeName(index);
                                    final String atributePrefix = parser.getAttributePrefix(index);

                                    if (atributeName != null)
                                    {
                                        if (atributeName.equals("name") && targetFound == 0)
                                        {
                                            if (!androidPrefixes.contains(atributePrefix))
                                            {
                                                aaName = getAttributeValue(parser, index);
                                            } else
                                            {
                                                prefix = getAttributeValue(parser, index);
                                                targetFound = 1;
                                            }

                                        }

                                        if (extended && atributeName.equals("process"))
                                        {
                                            process.put(getAttributeValue(parser, index));
                                        }
                                    }
                                    index++;
                                }
                                if (targetFound == 0)
                                {
                                    wilds.put("c");
                                    if (aaName == null && targetNameActivity != null)
                                    {
                                        aaName = targetNameActivity;
                                    }
                                } else
                                {
                                    aaName = prefix;
                                }
                                if (aaName != null)
                                {
                                    if (aaName.startsWith(packageName))
                                    {
                                        component.put("name", aaName.substring(packageName.length()));
                                    }
                                    else if (!aaName.contains("."))
                                    {
                                        component.put("name", "." + aaName);
                                    }
                                    else
                                    {
                                        component.put("name", aaName);
                                    }
                                }
                                if (component != null && !component.has("name"))
                                {
                                    throw new Exception("Malformed file: receiver without NAME");
                                }
                                currentCompnent = tag;
                            } else
                            {
                                nestedComponent = true;
                            }
                        }
                    }
                    // Providers are named like the others, but the action handler skips them, so a
                    // provider's actions array stays empty in extended output.
                    if (tag.equals("provider") && depth == DEPTH_PROVIDER && !applicationEnded)
                    {
                        if (inApplication)
                        {
                            if (currentCompnent == null)
                            {
                                targetNameActivity = null;
                                aaName = targetNameActivity;
                                index = 0;
                                prefix = null;
                                int targetFound = 0;
                                while (index != parser.getAttributeCount())
                                {

                                    if (targetNameActivity == null)
                                    {
                                        targetNameActivity = getAttributeFirstStringValue(parser, index);
                                    }
                                    final String atributeName = parser.getAttributeName(index);
                                    final String atributePrefix = parser.getAttributePrefix(index);

                                    if (atributeName != null)
                                    {
                                        if (atributeName.equals("name") && targetFound == 0)
                                        {
                                            if (!androidPrefixes.contains(atributePrefix))
                                            {
                                                aaName = getAttributeValue(parser, index);
                                            } else
                                            {
                                                prefix = getAttributeValue(parser, index);
                                                targetFound = 1;
                                            }
                                        }
                                        if (extended && atributeName.equals("process"))
                                        {
                                            process.put(getAttributeValue(parser, index));
                                        }
                                    }
                                    index++;
                                }
                                if (targetFound == 0)
                                {
                                    wilds.put("c");
                                    if (aaName == null && targetNameActivity != null)
                                    {
                                        aaName = targetNameActivity;
                                    }
                                } else
                                {
                                    aaName = prefix;
                                }
                                if (aaName != null)
                                {
                                    if (aaName.startsWith(packageName))
                                    {
                                        component.put("name", aaName.substring(packageName.length()));
                                    }
                                    else if (!aaName.contains("."))
                                    {
                                        component.put("name", "." + aaName);
                                    }
                                    else
                                    {
                                        component.put("name", aaName);
                                    }
                                }
                                if (component != null && !component.has("name"))
                                {
                                    throw new Exception("Malformed file: provider without NAME");
                                }
                                currentCompnent = tag;
                            } else
                            {
                                nestedComponent = true;
                            }
                        }
                    }
                    // Handled at depth 2 whether or not the application element has started or
                    // ended.
                    if (tag.equals("uses-permission") && depth == DEPTH_USES_PERMISSION)
                    {
                        targetNameActivity = null;
                        targetNameDefault = null;
                        for (index = 0; index != parser.getAttributeCount(); index++)
                        {
                            if (targetNameActivity == null)
                            {
                                targetNameActivity = getAttributeFirstStringValue(parser, index);
                            }

                            aaName = parser.getAttributeName(index);
                            prefix = parser.getAttributePrefix(index);

                            // Every attribute other than an Android-prefixed name adds one p
                            // marker, so a tag with android:name and android:maxSdkVersion adds
                            // one. If several Android-prefixed names appear, the last one wins.
                            if (aaName.equals("name") && androidPrefixes.contains(prefix))
                            {
                                targetNameDefault = getAttributeValue(parser, index);
                            } else
                            {
                                wilds.put("p");
                            }

                        }
                        // The first plain string attribute stands in when no Android-prefixed name
                        // was found.
                        aaName = targetNameDefault;
                        if (aaName == null && targetNameActivity != null)
                        {
                            aaName = targetNameActivity;
                        }
                        if (aaName != null)
                        {
                            // android.permission.INTERNET is stored as INTERNET. Other names, for
                            // example com.ex.perm.X, stay whole and go only to the extended-only
                            // list.
                            if (aaName.startsWith("android.permission."))
                            {
                                final String permission = aaName.substring("android.permission.".length());
                                if (!containsValue(usesPermissions, permission))
                                {
                                    usesPermissions.put(permission);
                                }
                            } else if (extended && !containsValue(usesPermissionsOther, aaName))
                            {
                                usesPermissionsOther.put(aaName);
                            }
                        }
                    }
                    // Each SDK attribute is parsed from the text that getAttributeValue gives, so
                    // a decimal integer parses, while a string or a reference does not.
                    if (tag.equals("uses-sdk") && depth == DEPTH_USES_SDK)
                    {

                        index = 0;
                        while (index != parser.getAttributeCount())
                        {
                            aaName = parser.getAttributeName(index);
                            if (aaName.equals("minSdkVersion"))
                            {
                                prefix = getAttributeValue(parser, index);

                                // A minSdkVersion that is present but not numeric leaves minSdk at
                                // 1, not 0.
                                minSdk = 1;
                                try
                                {
                                    minSdk = Integer.parseInt(prefix);
                                } catch (final NumberFormatException ignored)
                                {
                                }

                            }

                            if (aaName.equals("targetSdkVersion"))
                            {
                                prefix = getAttributeValue(parser, index);

                                // An unparseable targetSdkVersion is logged and leaves targetSdk
                                // unchanged.
                                try
                                {
                                    targetSdk = Integer.parseInt(prefix);
                                } catch (final NumberFormatException xe)
                                {
                                    BDLogging.Log_ERROR("ScanSDK - ScanSDFile - getApkInfo: " + xe.toString());
                                }
                            }
                            index++;
                        }
                        // A missing or zero target takes the minimum: minSdkVersion 3 alone gives
                        // target 3, so both levels are below 4 and the implied permissions are
                        // added at the end.
                        if (targetSdk == 0)
                        {
                            targetSdk = minSdk;
                        }
                    }
                    if (tag.equals("action") && depth == DEPTH_ACTION)
                    {
                        // Actions count only in extended mode, and only for an open component that
                        // no nested start tag has shadowed. The depth is checked, but the parent
                        // tag is not.
                        if (extended && currentCompnent != null && !nestedComponent)
                        {
                            if (currentCompnent.equals("service") || currentCompnent.equals("receiver") || currentCompnent.equals("activity") || currentCompnent.equals("activity-alias"))
                            {
                                prefix = null;
                                // Every name attribute, whatever its prefix, is added, and so is
                                // the tag's first plain string value. For android:name set to
                                // android.intent.action.MAIN both are the same string, and
                                // containsValue keeps it once.
                                for (index = 0; index != parser.getAttributeCount(); index++)
                                {
                                    if (prefix == null)
                                    {
                                        prefix = getAttributeFirstStringValue(parser, index);
                                    }
                                    aaName = parser.getAttributeName(index);
                                    if (aaName.equals("name"))
                                    {
                                        String value = getAttributeValue(parser, index);
                                        if (!containsValue(actions, value))
                                        {
                                            actions.put(value);
                                        }
                                    }
                                }
                                if (prefix != null && !containsValue(actions, prefix))
                                {
                                    actions.put(prefix);
                                }
                            }
                        }
                    }
                } else if (parserStage == XmlResourceParser.END_TAG)
                {
                    final String tag;
                    tag = parser.getName();
                    // Only the end tag at the application's own depth closes the scope, and no
                    // later component is recorded after it.
                    if (tag.equals("application") && !applicationEnded)
                    {
                        if (parser.getDepth() == DEPTH_APPLICATION)
                        {
                            applicationEnded = true;
                            inApplication = false;
                        }
                    }

                    // An end tag that only balances a nested component start is swallowed here, so
                    // the first component stays open.
                    if (tag.equals("activity") || tag.equals("activity-alias") || tag.equals("service") || tag.equals("provider") || tag.equals("receiver"))
                    {
                        if (parser.getDepth() == DEPTH_ACTIVITY)
                        {
                            if (nestedComponent)
                            {
                                nestedComponent = false;
                                continue;
                            }
                        }
                    }

                    // Matched by tag name alone, so the first end tag with the open component's
                    // name closes it.
                    if (tag.equals(currentCompnent))
                    {
                        if (component != null)
                        {
                            if (extended)
                            {
                                component.put("actions", actions);
                                component.put("process", process);
                            }

                            // Extended lists hold the component with its actions and processes,
                            // others only its name.
                            final Object entry = extended ? component : component.getString("name");

                            // Activities and aliases share one list. An entry already listed is
                            // not repeated.
                            if ((currentCompnent.equals("activity") || currentCompnent.equals("activity-alias")) && !containsValue(activities, entry))
                            {
                                activities.put(entry);
                            }
                            if (currentCompnent.equals("receiver") && !containsValue(receiver, entry))
                            {
                                receiver.put(entry);
                            }
                            if (currentCompnent.equals("service") && !containsValue(services, entry))
                            {
                                services.put(entry);
                            }
                            if (currentCompnent.equals("provider") && !containsValue(provider, entry))
                            {
                                provider.put(entry);
                            }
                            // Resets the per-component state so that the next component starts
                            // with no name, actions or process.
                            actions = new JSONArray();
                            component = new JSONObject();
                            process = new JSONArray();
                            currentCompnent = null;
                        }

                    }
                }
            } while (parserStage != XmlResourceParser.END_DOCUMENT);

        } catch (final IOException e)
        {
            // Every return that fills fileParsed happens inside the loop, so this returns an empty
            // object.
            return fileParsed;
        } catch (final Exception e)
        {
            // Malformed-file errors and other exceptions reach the caller unchanged.
            throw e;
        } catch (final Throwable ignored)
        {
        } finally
        {
            // Runs on every exit, including the returns from inside the loop.
            parser.close();
        }
        // Reached only when a Throwable that is not an Exception was caught above, because the
        // loop otherwise ends only by a return or a throw.
        return null;
    }

    /**
     * Ids whose top byte is 1, such as 0x01010000, get the android: prefix; others, such as
     * 0x7F040001, get none. The unsigned shift keeps ids with the high bit set from matching.
     */
    private static String getPackage(final int id)
    {
        if (id >>> 24 == 1)
        {
            return "android:";
        }
        return "";
    }

    /**
     * The namespace URI that identifies Android attribute prefixes on the manifest tag.
     */
    private static final String DEFAULT_NAMESPACE = "http://schemas.android.com/apk/res/android";
    /**
     * Powers of two, 2^-8, 2^-15, 2^-23 and 2^-31, picked by the two radix bits; the extra 2^-8 in
     * each one undoes the unshifted mask in complexToFloat.
     */
    private static final float[] RADIX_MULTS =
            {0.00390625F, 3.051758E-005F, 1.192093E-007F, 4.656613E-010F};
    /**
     * Picked by the low four bits of a dimension; indexes 6 and 7 print the number with no unit.
     */
    private static final String[] DIMENSION_UNITS =
            {"px",
                    "dip",
                    "sp",
                    "pt",
                    "in",
                    "mm",
                    "",
                    ""};
    /**
     * Picked by the low four bits of a fraction; only indexes 0 and 1 carry a unit, and the rest
     * print the bare number.
     */
    private static final String[] FRACTION_UNITS =
            {"%",
                    "%p",
                    "",
                    "",
                    "",
                    "",
                    "",
                    ""};
}
