package com.ibm.rcp.provisioning.internal.utils;

import com.ibm.rcp.provisioning.ProvisioningRequest;
import com.ibm.rcp.provisioning.internal.messages.Messages;
import com.ibm.rcp.provisioning.internal.requirements.FeatureReq;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.VersionedIdentifier;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Static helpers that read, merge, prune and write installation manifests: XML documents whose
 * root is "ibm-portal-composite", holding a "domain-object" named "com.ibm.rcp.installmanifest",
 * then "object-data", "install", "installfeature" and "requirements", with "feature" rows under
 * the requirements.
 */
public class ProvisioningManifestUtils
{
    private static final String CLASS_NAME = ProvisioningManifestUtils.class
            .getName();

    private static final String PKG_NAME = ProvisioningManifestUtils.class
            .getPackage().getName();

    private static Logger LOGGER = Logger
            .getLogger(ProvisioningManifestUtils.PKG_NAME);

    /**
     * Marker attribute on an installfeature or feature element in an upgrade manifest. It tells
     * the merge to keep ("add") or drop ("remove") the element. The merge strips it before the
     * document is saved.
     */
    private static final String MERGE_ATTRIBUTE = "mergeaction"; //$NON-NLS-1$

    private static final String MERGE_ACTION_ADD = "add"; //$NON-NLS-1$

    private static final String MERGE_ACTION_REMOVE = "remove"; //$NON-NLS-1$

    // All nodes that can be parents in the tree.
    private static String[] hierarchy = { "object-data", "install", //$NON-NLS-1$ //$NON-NLS-2$
            "installfeature", "requirements" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * XML_VERSION and XML_ENCODING are used only on the Xerces serializer path in save. The JAXP
     * fallback sets its own encoding.
     */
    private static final String XML_VERSION = "1.0"; //$NON-NLS-1$

    /**
     * Characters that this single-byte encoding lacks are written by the serializer as numeric
     * character references.
     */
    private static final String XML_ENCODING = "ISO-8859-1"; //$NON-NLS-1$

    /**
     * Copies a node's children with a given tag name into an ArrayList, so that
     * the contents of that ArrayList can be safely and individually modified.
     */
    public static List getModifiableList(Element parent, String tagName)
    {
        // getElementsByTagName returns a live list of all descendants with that name, not only
        // direct children. Removing a matched node from the tree would shift the live indexes
        // under a running loop, so callers iterate over this snapshot instead.
        NodeList nodes = parent.getElementsByTagName(tagName);
        List result = new ArrayList(nodes.getLength());
        int size = nodes.getLength();
        for (int i = 0; i < size; i++)
        {
            // The snapshot keeps the nodes even after they are detached from the document. Callers
            // that remove nodes must not assume every entry is still attached.
            result.add(nodes.item(i));
        }
        return result;
    }

    /**
     * Locates the Domain Object Node with the target name.
     */
    private static Node getDomainObject(Document doc, boolean canCreate)
    {
        // With canCreate false this returns null when no matching domain-object exists, and
        // callers must handle that. With canCreate true it can still return null when the root
        // element is not "ibm-portal-composite".
        Node domainObject = null;

        NodeList domainObjects = doc.getElementsByTagName("domain-object"); //$NON-NLS-1$

        int count = domainObjects.getLength();
        for (int i = 0; i < count; i++)
        {
            Node node = domainObjects.item(i);
            if (node instanceof Element)
            {
                Element element = (Element) node;
                String name = element.getAttribute("name"); //$NON-NLS-1$
                // Only the first domain-object with this exact name is used. Any later ones are
                // ignored.
                if ("com.ibm.rcp.installmanifest".equals(name)) { //$NON-NLS-1$
                    domainObject = node;
                    break;
                }
            }
        }

        // Create the node here if it is missing
        if (domainObject == null && canCreate)
        {
            // A missing domain-object is only created when the root element identifies the
            // document as a composite. A document with any other root is left untouched.
            Element composite = doc.getDocumentElement();
            if ("ibm-portal-composite".equals(composite.getNodeName())) //$NON-NLS-1$
            {
                // If we didn't find it, we should create it.
                domainObject = doc.createElement("domain-object"); //$NON-NLS-1$
                ((Element) domainObject).setAttribute("name", //$NON-NLS-1$
                        "com.ibm.rcp.installmanifest"); //$NON-NLS-1$
                // The new domain-object is empty. Its object-data and install children are created
                // later by getParentNode or by the caller.
                composite.appendChild(domainObject);
            }
        }

        return domainObject;
    }

    /**
     * Recursive method to safely create the XML structure.  Prevents the merge from throwing an exception if a particular node is missing.
     */
    private static Node getParentNode(Document doc, Node rootNode,
            String searchNode)
    {
        // Returns the first descendant of rootNode named searchNode, creating it and any missing
        // ancestors from the hierarchy array on demand. For example, asking for "install" when
        // only the domain-object exists first creates "object-data" under rootNode, then appends
        // "install" to it.
        Node newNode = null;
        final NodeList nodes = ((Element) rootNode)
                .getElementsByTagName(searchNode);

        // The search covers all descendants. An element with this name anywhere below rootNode
        // satisfies it, even outside the expected path.
        if (nodes.getLength() == 0)
        {
            int searchNodeIndex = hierarchy.length;
            boolean found = false;
            // Find the index for the parent node we're starting from
            for (int i = 0; i < hierarchy.length; i++)
            {
                if (hierarchy[i].equals(searchNode))
                {
                    searchNodeIndex = i;
                    found = true;
                    break;
                }
            }

            // Recursion stops at the first hierarchy entry, "object-data", which is appended
            // directly to rootNode.
            if (found && searchNodeIndex == 0)
            {
                newNode = doc.createElement(hierarchy[0]);
                rootNode.appendChild(newNode);
            }
            else
            {
                // The parent is resolved recursively first, so every level between rootNode and
                // the requested node exists before the child is attached.
                final Node parent = getParentNode(doc, rootNode,
                        hierarchy[searchNodeIndex - 1]);
                Node child = doc.createElement(hierarchy[searchNodeIndex]);
                parent.appendChild(child);
                newNode = child;
            }
        }
        else
        {
            // When several elements match, the first in document order is used.
            newNode = nodes.item(0);
        }

        return newNode;
    }

    /**
     * The result is written into upgrade, which is modified in place and afterwards holds the
     * merged manifest. source is only read, except for the domain-object that getDomainObject may
     * add to it. An upgrade installfeature survives only when it is marked "add", or when its id
     * also exists in source and the ownership rules below keep it.
     */
    private static void merge(Document source, Document upgrade)
    {
        Node smDomain = getDomainObject(source, true);
        Node umDomain = getDomainObject(upgrade, true);

        Element smElement = (Element) smDomain;
        Element umElement = (Element) umDomain;

        // Snapshots are taken so that features can be removed or reparented in either document
        // while these lists are walked.
        List umInstFeatures = getModifiableList(umElement, "installfeature"); //$NON-NLS-1$
        List smInstFeatures = getModifiableList(smElement, "installfeature"); //$NON-NLS-1$

        // A null property is treated below as a fresh install. The value "update" selects the
        // upgrade rules. Any other non-null value matches neither the install nor the update
        // branches.
        String provisioningOperation = System
                .getProperty("provisioningOperation"); //$NON-NLS-1$

        int umCount = umInstFeatures.size();
        for (int i = 0; i < umCount; i++)
        {
            Element umFeature = (Element) umInstFeatures.get(i);
            String id = umFeature.getAttribute("id"); //$NON-NLS-1$
            String umMergeAction = umFeature
                    .getAttribute(ProvisioningManifestUtils.MERGE_ATTRIBUTE);
            // The marker is read into umMergeAction first and removed from the element at once, so
            // it never reaches the saved file, whichever branch follows.
            umFeature.removeAttribute(ProvisioningManifestUtils.MERGE_ATTRIBUTE); // Don't
                                                                                  // need
                                                                                  // it
                                                                                  // anymore

            boolean isFound = false;
            // After the inner loop, match holds the last source feature examined. It is only
            // passed on when isFound is true, which means the ids matched.
            Element match = null;

            int smCount = smInstFeatures.size();
            for (int j = 0; j < smCount; j++)
            {
                match = (Element) smInstFeatures.get(j);
                String smID = match.getAttribute("id"); //$NON-NLS-1$
                String managedBy = match.getAttribute("managedBy"); //$NON-NLS-1$
                if (id.equals(smID))
                {
                    // If this is an installer and the operation is install then
                    // we want to put in this mergeaction ***only*** if this
                    // install feature is sametime and if it wasn't added to the
                    // platform manifest as part of a fresh install
                    if (managedBy.equals("installer") && //$NON-NLS-1$
                            smID.equalsIgnoreCase("sametime") && //$NON-NLS-1$
                            provisioningOperation == null) // Not an update, so
                                                           // we must be
                                                           // installing
                    {
                        // Identical in effect to the next branch. The sametime case is covered by
                        // it as well and keeps its own branch only for the condition it documents.
                        isFound = false;
                        umMergeAction = ProvisioningManifestUtils.MERGE_ACTION_REMOVE;
                        break;
                    }
                    // If this is an upgrade and it was added by the
                    // installer... Then we want to do nothing with it.
                    // We don't have to do anything because the platform
                    // manifest
                    // already has the feature in there correctly and we should
                    // leave it that way
                    else if (managedBy.equals("installer") && //$NON-NLS-1$
                            provisioningOperation == null) // Not an update, so
                                                           // we must be
                                                           // installing
                    {
                        // A feature owned by the installer is kept exactly as it is in the
                        // platform manifest during a fresh install.
                        isFound = false;
                        umMergeAction = ProvisioningManifestUtils.MERGE_ACTION_REMOVE;
                        break;
                    }
                    else if (managedBy.equals("non-installer") && //$NON-NLS-1$
                            provisioningOperation != null &&
                            provisioningOperation.equals("update")) // Im an //$NON-NLS-1$
                                                                    // update
                                                                    // and I
                                                                    // want to
                                                                    // remove
                                                                    // the
                                                                    // previously
                                                                    // installed
                                                                    // so I have
                                                                    // to
                                                                    // adjust
                                                                    // the
                                                                    // manifest
                                                                    // to
                                                                    // remove
                                                                    // it
                    {
                        // Set this here so that way if the upgrade manifest
                        // incorrectly specified remove;add it'd be fixed.
                        isFound = false;
                        // During an update, a feature owned by a non-installer is dropped from the
                        // upgrade, so a "remove;add" or "add" marker in the upgrade cannot replace
                        // it.
                        umMergeAction = ProvisioningManifestUtils.MERGE_ACTION_REMOVE;
                        break;
                    }
                    else
                    {
                        // In this branch the ids match and no ownership rule applies, so the two
                        // entries are merged. Removing the source entry here keeps it from also
                        // being appended as an un-merged feature after the loop. The break that
                        // follows keeps index j valid after the removal.
                        isFound = true;
                        smInstFeatures.remove(j); // avoid re-merging
                                                  // corresponding
                                                  // smInstFeature node
                        if (managedBy.length() > 0)
                        {
                            // We want to make sure to keep the source manifest
                            // if above we don't do anything
                            umFeature.setAttribute("managedBy", managedBy); //$NON-NLS-1$
                        }
                        else if (provisioningOperation != null ||
                                id.equals("Admin.added.requests")) { //$NON-NLS-1$
                            // During an update, a feature with no owner in source that the upgrade
                            // explicitly marked (add or remove) becomes owned by the installer.
                            // Without a marker the upgrade's own managedBy stays as it was.
                            if (provisioningOperation != null &&
                                    provisioningOperation.equals("update") && //$NON-NLS-1$
                                    umMergeAction.length() > 0) // umMergeAction.length()
                                                                // >0 since
                                                                // provisioningOperation
                                                                // is an update
                                                                // and we really
                                                                // want to
                                                                // install the
                                                                // feature
                            {
                                // Install is now being managed by the
                                // installer
                                umFeature.setAttribute("managedBy", "installer"); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                        else if (provisioningOperation == null &&
                                !id.equals("Admin.added.requests")) { //$NON-NLS-1$
                            // We don't want to be managed by the installer
                            // since they'll remove it
                            umFeature
                                    .setAttribute("managedBy", "non-installer"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    // Only the first source installfeature with the same id is considered.
                    break;
                }
            }
            // An "add" installfeature is kept whole, with its own rows. It is not merged against
            // source rows; only the rows it marks "remove" are dropped.
            if (ProvisioningManifestUtils.MERGE_ACTION_ADD
                    .equals(umMergeAction))
            {
                List nodes = getModifiableList(umFeature, "feature"); //$NON-NLS-1$
                for (int j = 0, size = nodes.size(); j < size; j++)
                {
                    Node thisNode = (Node) nodes.get(j);

                    // The list already holds only "feature" elements. The checks also tolerate an
                    // entry that is no longer attached as expected.
                    if ((thisNode != null)
                            && (thisNode.getNodeType() == Node.ELEMENT_NODE)
                            && "feature".equals(thisNode.getNodeName())) //$NON-NLS-1$
                    {
                        Element feature = (Element) thisNode;
                        String featureMA = feature
                                .getAttribute(ProvisioningManifestUtils.MERGE_ATTRIBUTE);
                        // The row marker is read and removed, so kept rows do not carry it.
                        feature.removeAttribute(ProvisioningManifestUtils.MERGE_ATTRIBUTE);
                        if (ProvisioningManifestUtils.MERGE_ACTION_REMOVE
                                .equals(featureMA))
                        {
                            // Note: Currently we ignore featureAction if we
                            // detect it.
                            feature.getParentNode().removeChild(feature);
                        }
                    }
                }
            }
            else if (ProvisioningManifestUtils.MERGE_ACTION_REMOVE
                    .equals(umMergeAction))
            {
                // Remove the whole feature
                umFeature.getParentNode().removeChild(umFeature);
            }
            else
            {
                // With no marker, the installfeature must already exist in source. Otherwise it is
                // dropped, so an upgrade cannot introduce a new installfeature without an explicit
                // "add".
                if (isFound) // found same id in source manifest clause ?
                {
                    mergeInstallFeature(upgrade, match, umFeature);
                }
                else
                // Did not find same id in source manifest
                {
                    // Need to remove existing installFeature.
                    umFeature.getParentNode().removeChild(umFeature);
                }
            }
        }

        // Append un-merged installfeature elements.
        Node umInstall = getParentNode(upgrade, umElement, "install"); //$NON-NLS-1$
        // Whatever is left in smInstFeatures had no counterpart in the upgrade, or was
        // deliberately kept by the ownership rules. These entries are copied into the upgrade's
        // install element so that nothing from source is lost.
        Element adminFeature = null;
        for (int i = 0, size = smInstFeatures.size(); i < size; i++)
        {
            Element smFeature = (Element) smInstFeatures.get(i);
            Node umNode;
            if (smFeature.getAttribute("id") //$NON-NLS-1$
                    .equals("Admin.added.requests"))
            {
                // Only the last Admin.added.requests entry found is kept. It is held back so it
                // can be pruned against the platform features before it is appended.
                adminFeature = smFeature;
            }
            else
            {
                // importNode with deep=true copies the whole subtree into the upgrade document.
                // The source document is not changed.
                umNode = upgrade.importNode(smFeature, true);
                umInstall.appendChild(umNode);
            }
        }

        //the "Admin.added.requests" element exists in the source manifest
        if (adminFeature != null)
        {
            // At this point platformFeatures covers every feature row under install, including the
            // source entries appended just above.
            List platformFeatures = getModifiableList((Element) umInstall,
                    "feature"); //$NON-NLS-1$
            List adminFeatures = getModifiableList(adminFeature, "feature"); //$NON-NLS-1$
            String platformId;
            String adminId;
            /*
             * If upgrade source has feature INPs slated for upgrade then they
             * must also be removed from "Admin.added.requests" element in
             * source manifest (i.e. an INP could be either in the "platform"
             * element or in the "Admin.added.requests" one of the source
             * manifest. Admin INP upgrades should not introduce new INPs that
             * were previously unknown.
             */
            for (int i = 0, size = adminFeatures.size(); i < size; i++)
            {
                Element adminElement = (Element) adminFeatures.get(i);
                adminId = adminElement.getAttribute("id"); //$NON-NLS-1$
                for (int j = 0, size2 = platformFeatures.size(); j < size2; j++)
                {
                    Element platformElement = (Element) platformFeatures.get(j);
                    platformId = platformElement.getAttribute("id"); //$NON-NLS-1$
                    if (platformId.equals(adminId))
                    {
                        // Removing rows from adminFeature does not disturb this loop, because it
                        // iterates over the adminFeatures snapshot.
                        adminElement.getParentNode().removeChild(adminElement);
                        break;
                    }
                }
            }
            // The list is re-read after pruning. An admin entry whose rows all moved into platform
            // features is not appended, so no empty Admin.added.requests element remains.
            if (getModifiableList(adminFeature, "feature").size() > 0) //$NON-NLS-1$
            {
                // Append un-merged installfeature elements.
                Node umAdminNode = upgrade.importNode(adminFeature, true);
                umInstall.appendChild(umAdminNode);
            }
        }
    }

    /**
     * Merges one matching installfeature pair. Upgrade rows are kept when their id exists in the
     * source installfeature or they are marked "add"; rows marked "remove", and unknown unmarked
     * rows, are dropped. Source rows the upgrade does not mention are appended afterwards, so an
     * existing row is never lost by leaving it out of the upgrade.
     */
    private static void mergeInstallFeature(Document upgrade,
            Element smInstFeature, Element umInstFeature)
    {
        // Matched rows are removed from this snapshot as the upgrade is scanned. What is left
        // afterwards is exactly the set of source rows to append.
        List smFeatures = getModifiableList(smInstFeature, "feature"); //$NON-NLS-1$
        // Traverse install feature nodes in upgrade.
        NodeList nodeList = umInstFeature
        .getChildNodes();
        for (int i = 0, size = nodeList.getLength(); i < size; i++)
        {
            Node node = nodeList.item(i);
            // The parent is always umInstFeature itself, because nodeList holds its direct
            // children. The "action" lookup therefore reads the installfeature's action.
            Element parent = (Element) node.getParentNode();
            boolean removeAll = false;

            // is the rollback behaviour specified on the parent element ? check
            // now
            String umParentInstallAction = parent.getAttribute("action"); //$NON-NLS-1$
            // A parent action of "uninstall" overrides every row's action below, so rolling back
            // an installfeature uninstalls all of its rows.
            if (umParentInstallAction != null &&
                    umParentInstallAction.equals("uninstall")) //$NON-NLS-1$
            {
                removeAll = true;
            }

            if ((node.getNodeType() == Node.ELEMENT_NODE &&
                    "requirements".equals(node.getNodeName()))) //$NON-NLS-1$
            {
                Element umRequirements = (Element) node;
                // Rows are snapshotted because unmatched or "remove" rows are detached while this
                // list is walked.
                List umFeatures = getModifiableList(umRequirements, "feature"); //$NON-NLS-1$

                for (int j = 0, size1 = umFeatures.size(); j < size1; j++)
                {
                    Node featureNode = (Node) umFeatures.get(j);
                    if ((featureNode != null)
                            && (featureNode.getNodeType() == Node.ELEMENT_NODE)
                            && "feature".equals(featureNode.getNodeName())) //$NON-NLS-1$
                    {
                        Element element = (Element) featureNode;
                        String umElementID = element.getAttribute("id"); //$NON-NLS-1$
                        boolean isMatch = false;
                        for (int k = 0, size2 = smFeatures.size(); k < size2; k++)
                        {
                            Element smElement = (Element) smFeatures.get(k);
                            String smElementID = smElement
                                    .getAttribute("id"); //$NON-NLS-1$

                            if (umElementID.equals(smElementID))
                            {
                                isMatch = true;
                                // Removing the matched source row means a duplicate id later in
                                // the upgrade finds no match, and that duplicate is dropped unless
                                // it is marked "add".
                                smFeatures.remove(k);
                                break;
                            }
                        }

                        // Read the merge tag and drop it from the row.
                        String mergeAction = element
                                .getAttribute(ProvisioningManifestUtils.MERGE_ATTRIBUTE);
                        // The marker is removed whatever its value, so it never appears on rows
                        // kept in the merged output.
                        element
                                .removeAttribute(ProvisioningManifestUtils.MERGE_ATTRIBUTE);

                        // the overriding install action to be applied on all
                        // feature elements
                        String umInstallAction = element
                                .getAttribute("action"); //$NON-NLS-1$

                        // rollback behaviour ?
                        if (removeAll)
                        {
                            // Applied before the merge marker is checked. A row that is then
                            // removed has had its action changed for nothing, which does no harm.
                            element.setAttribute("action", "uninstall"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // if action tag was not specified, force it to
                        // install/update
                        else if (umInstallAction == null)
                        {
                            // Add the feature with action="install"
                            element.setAttribute("action", "install"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        if (ProvisioningManifestUtils.MERGE_ACTION_ADD
                                .equals(mergeAction))
                        {
                            // Keep row.
                        }
                        else if (ProvisioningManifestUtils.MERGE_ACTION_REMOVE
                                .equals(mergeAction))
                        {
                            // node is the requirements element. Only rows that are its direct
                            // children can be removed here; the snapshot also contains deeper
                            // rows, and removing one of those would fail.
                            node.removeChild(element);
                        }
                        else if (!isMatch)
                        {
                            node.removeChild(element); // remove Row
                        }
                    }
                }
            }
        }

        // Append remaining new feature requirements.
        Node umRequirements = null;
        // The requirements element is looked up again because the first pass may not have found
        // one. Rows to append need a single target.
        nodeList = umInstFeature.getChildNodes();
        for (int i = 0, size = nodeList.getLength(); i < size; i++)
        {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                    "requirements".equals(node.getNodeName())) //$NON-NLS-1$
            {
                umRequirements = node;
                break;
            }
        }
        if (umRequirements == null)
        {
            // An upgrade installfeature without requirements gets one, so that source rows still
            // have a place to go.
            umRequirements = upgrade.createElement("requirements"); //$NON-NLS-1$
            umInstFeature.appendChild(umRequirements);
        }

        for (int i = 0, size = smFeatures.size(); i < size; i++)
        {
            Element smElement = (Element) smFeatures.get(i);
            // A fresh element is built rather than imported. Only the row's attributes are carried
            // over; any child nodes of the source row are not copied.
            Element element = upgrade.createElement("feature"); //$NON-NLS-1$

            NamedNodeMap nodeMap = smElement.getAttributes();
            for (int j = 0, size1 = nodeMap.getLength(); j < size1; j++)
            {
                Attr attr = (Attr) nodeMap.item(j);
                // Attribute values are copied as they are; the serializer escapes them on output.
                element.setAttribute(attr.getName(), attr.getValue());
            }
            umRequirements.appendChild(element);
        }
    }

    /**
     * Turns off external entity resolution for manifests read by the factory.
     */
    private static void disableExternalEntities(DocumentBuilderFactory domFactory)
    {
        // External general and parameter entities are switched off, so parsing a manifest never
        // fetches or inlines content from outside the document.
        try
        {
            domFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            domFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
        } catch (ParserConfigurationException e)
        {
        }
    }

    /**
     * Merges the upgrade manifest src2 into the platform manifest src1 and writes the result to
     * dst. The parsed src2 document is the one modified and saved. dst may be the same file as
     * src1, because both inputs are fully parsed before anything is written.
     */
    public static void merge(URL src1, URL src2, URL dst) throws CoreException
    {
        ProvisioningManifestUtils.LOGGER.entering(
                ProvisioningManifestUtils.CLASS_NAME, "merge", //$NON-NLS-1$
                new Object[] { src1, src2, dst });

        IStatus errorReason = null;
        // Every argument is checked before any exception is thrown. When several are null, the
        // message of the last check wins, so a null dst is reported ahead of a null source.
        if (src1 == null)
        {
            errorReason = makeStatus(Messages.MergeManifests_SourceParamNull,
                    null);
        }
        if (src2 == null)
        {
            errorReason = makeStatus(
                    Messages.MergeManifests_UpgradeParamNull, null);
        }
        if (dst == null)
        {
            errorReason = makeStatus(Messages.MergeManifests_DestParamNull,
                    null);
        }
        if (errorReason != null)
        {
            CoreException ce = new CoreException(errorReason);
            ProvisioningManifestUtils.LOGGER.throwing(
                    ProvisioningManifestUtils.CLASS_NAME, "merge", ce); //$NON-NLS-1$
            throw ce;
        }

        DocumentBuilderFactory domFactory;
        DocumentBuilder domBuilder = null;
        Document sm = null;
        Document um = null;

        try
        {
            domFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(domFactory);
            domBuilder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
        }
        // One handler is reused for both parses. Setting its source info before each parse lets
        // parse errors name the file they came from.
        MergeErrorHandler handler = new MergeErrorHandler();
        domBuilder.setErrorHandler(handler);
        handler.setSourceInfo(src1.toString()); // Help give informative
                                                // messages
        sm = parseDocument(domBuilder, src1);
        handler.setSourceInfo(src2.toString());
        um = parseDocument(domBuilder, src2);

        // Any failure during the in-memory merge, including runtime errors from malformed
        // structure, is reported as a CoreException naming both inputs. Nothing is written in that
        // case.
        try
        {
            ProvisioningManifestUtils.merge(sm, um);
        } catch (Throwable t)
        {
            String exMsg = NLS.bind(Messages.MergeManifests_MergeFailure,
                    new Object[] { src1, src2 });
            ProvisioningManifestUtils.LOGGER.logp(Level.INFO,
                    ProvisioningManifestUtils.CLASS_NAME, "merge", exMsg, t); //$NON-NLS-1$
            IStatus status = makeStatus(exMsg, t);
            CoreException ce = new CoreException(status);
            ProvisioningManifestUtils.LOGGER.throwing(
                    ProvisioningManifestUtils.CLASS_NAME, "merge", ce); //$NON-NLS-1$
            throw ce;
        }

        // Written only after the merge has completed, so dst is never overwritten with a
        // half-merged document.
        ProvisioningManifestUtils.save(dst, um);

        ProvisioningManifestUtils.LOGGER.exiting(
                ProvisioningManifestUtils.CLASS_NAME, "merge"); //$NON-NLS-1$
    }

    private static IStatus makeStatus(String message, Throwable t)
    {
        // The status code is IStatus.OK even though the severity is ERROR. The severity is what
        // carries the failure.
        return new Status(IStatus.ERROR,
                "com.ibm.rcp.provisioning", IStatus.OK, message, //$NON-NLS-1$
                t);
    }

    private static Document parseDocument(DocumentBuilder domBuilder, URL manf)
            throws CoreException
    {
        ProvisioningManifestUtils.LOGGER.entering(
                ProvisioningManifestUtils.CLASS_NAME, "parseDocument", //$NON-NLS-1$
                manf.toString());

        Document d = null;
        try
        {
            // The stream opened here is handed to the parser and is not closed in this method.
            d = domBuilder.parse(manf.openStream());
        } catch (SAXParseException spe)
        {
            String exMsg = NLS.bind(Messages.MergeManifests_ParseFailure,
                    new Object[] { manf, new Integer(spe.getLineNumber()),
                           new Integer(spe.getColumnNumber()) });
            ProvisioningManifestUtils.LOGGER.logp(Level.INFO,
                    ProvisioningManifestUtils.CLASS_NAME, "parseDocument", //$NON-NLS-1$
                    exMsg, spe);
            IStatus status = makeStatus(exMsg, spe);
            CoreException ce = new CoreException(status);
            ProvisioningManifestUtils.LOGGER.throwing(
                    ProvisioningManifestUtils.CLASS_NAME, "parseDocument", ce); //$NON-NLS-1$
            throw ce;
        } catch (FileNotFoundException fnfe)
        {
            String exMsg = NLS.bind(Messages.MergeManifests_FileFailure,
                    new Object[] { manf });
            ProvisioningManifestUtils.LOGGER.logp(Level.INFO,
                    ProvisioningManifestUtils.CLASS_NAME, "parseDocument", //$NON-NLS-1$
                    exMsg, fnfe);
            IStatus status = makeStatus(exMsg, fnfe);
            CoreException ce = new CoreException(status);
            ProvisioningManifestUtils.LOGGER.throwing(
                    ProvisioningManifestUtils.CLASS_NAME, "parseDocument", ce); //$NON-NLS-1$
            throw ce;
        } catch (Throwable t)
        {
            String exMsg = NLS.bind(Messages.MergeManifests_GenericFailure,
                    new Object[] { manf });
            ProvisioningManifestUtils.LOGGER.logp(Level.INFO,
                    ProvisioningManifestUtils.CLASS_NAME, "parseDocument", //$NON-NLS-1$
                    exMsg, t);
            IStatus status = makeStatus(exMsg, t);
            CoreException ce = new CoreException(status);
            ProvisioningManifestUtils.LOGGER.throwing(
                    ProvisioningManifestUtils.CLASS_NAME, "parseDocument", ce); //$NON-NLS-1$
            throw ce;
        }

        ProvisioningManifestUtils.LOGGER.exiting(
                ProvisioningManifestUtils.CLASS_NAME, "parseDocument"); //$NON-NLS-1$
        return d;
    }

    /**
     * Adds a set of requests to the manifest at dst as installfeature fid, rewriting the file in
     * place. fid "Admin.added.requests" is merged directly into the parsed platform manifest. Any
     * other fid goes through the general merge with the platform manifest as source.
     */
    public static void merge(URL dst, java.util.List requests, String fid,
            String version, String description) throws CoreException
    {


        DocumentBuilderFactory domFactory;
        DocumentBuilder domBuilder = null;

        try
        {
            domFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(domFactory);
            domBuilder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
        }

        MergeErrorHandler handler = new MergeErrorHandler();
        domBuilder.setErrorHandler(handler);
        handler.setSourceInfo(dst.toString());

        Document sm = null;
        sm = parseDocument(domBuilder, dst);
        // The new document reuses description, show, required and managedBy from an existing
        // installfeature with the same id, so those settings survive rewriting it.
        Document newDom = makeDocumentFromRequests(sm, requests, fid, version,
                description);

        // Admin requests never create a separate installfeature when their features are already
        // known. A matching row anywhere in the platform manifest is replaced in place instead.
        if (fid.equals("Admin.added.requests")) //$NON-NLS-1$
        {
            boolean isFound = false;
            Node smDomain = getDomainObject(sm, true);
            Node umDomain = getDomainObject(newDom, true);
            NodeList smInstFeatures = ((Element) smDomain)
                    .getElementsByTagName("installfeature"); //$NON-NLS-1$
            NodeList umInstFeatures = ((Element) umDomain)
                    .getElementsByTagName("installfeature"); //$NON-NLS-1$
            Node newNode;

            /*
             * Features of the new requests that already appear in any
             * installfeature of the target manifest replace the existing
             * entries there and are dropped from the new document, so they
             * are not added a second time below.
             */
            for (int k = 0, size1 = smInstFeatures.getLength(); k < size1; k++)
            {
                // umInstFeatures normally holds the single installfeature built by
                // makeDocumentFromRequests.
                for (int l = 0, size2 = umInstFeatures.getLength(); l < size2; l++)
                {
                    Element featuresElement = (Element) umInstFeatures.item(l);
                    List features = getModifiableList(featuresElement,
                            "feature"); //$NON-NLS-1$
                    for (int m = 0, size3 = features.size(); m < size3; m++)
                    {
                        Element featureElement = (Element) features.get(m);
                        String id1 = featureElement.getAttribute("id"); //$NON-NLS-1$

                        // The row lists are rebuilt on every pass, so rows replaced on earlier
                        // passes are taken into account.
                        Element fe = (Element) smInstFeatures.item(k);
                        NodeList features2 = fe
                                .getElementsByTagName("feature"); //$NON-NLS-1$
                        int size4 = features2.getLength();
                        for (int n = 0; n < size4; n++)
                        {
                            Element featureElement2 = (Element) features2
                                    .item(n);
                            String id2 = featureElement2.getAttribute("id"); //$NON-NLS-1$
                            if (id1.equals(id2))
                            {
                                // The request row replaces the first platform row with the same
                                // id, within each source installfeature, and is then detached from
                                // the new document. A later pass therefore does not find it again,
                                // and it is not added a second time below.
                                newNode = sm.importNode(featureElement,
                                        true);
                                featureElement2.getParentNode().replaceChild(
                                        newNode, featureElement2);
                                featureElement.getParentNode().removeChild(
                                        featureElement);
                                break;
                            }
                        }
                    }
                }
            }

            Node adminNode = null;

            /*
             * Locate Admin.added.requests
             */
            for (int l = 0, size2 = smInstFeatures.getLength(); l < size2; l++)
            {
                Element element = (Element) smInstFeatures.item(l);
                String id = element.getAttribute("id"); //$NON-NLS-1$
                if (id.equals("Admin.added.requests")) //$NON-NLS-1$
                {
                    adminNode = element;
                    isFound = true;
                    break;
                }
            }

            /*
             * Now that we've replaced all the run-time requests, let's
             * insert all other ones that are not already in the manifest.
             * We check for existence above and if we find one that
             * corresponds id-wise being the same, then we don't need to add
             * it.
             */
            Element newFeature = (Element) umInstFeatures.item(0);
            // Read after the replacement loop, so it contains only requests that matched no
            // platform row.
            NodeList features = newFeature.getElementsByTagName("feature"); //$NON-NLS-1$

            if (features.getLength() > 0)
            {

                if (isFound)
                {
                    // New rows go into every requirements child of the existing admin entry. The
                    // same nodes are imported again for each one.
                    NodeList requirements = adminNode.getChildNodes();
                    for (int reqIndex = 0, size2 = requirements
                            .getLength(); reqIndex < size2; reqIndex++)
                    {
                        Node child = requirements.item(reqIndex);
                        boolean isRequirement = child.getNodeType() == Node.ELEMENT_NODE &&
                                "requirements".equals(child.getNodeName()); //$NON-NLS-1$

                        if (isRequirement)
                        {
                            Element e2 = null;
                            for (int j = 0, size3 = features.getLength(); j < size3; j++)
                            {
                                e2 = (Element) features.item(j);
                                newNode = sm.importNode(e2, true);

                                child.appendChild(newNode);
                            }
                        }
                    }
                }
                else
                {
                    // Without an existing admin entry, the whole new installfeature is added next
                    // to the first platform installfeature. This relies on the platform manifest
                    // holding at least one installfeature.
                    newNode = sm.importNode(newFeature, true);
                    smInstFeatures.item(0).getParentNode()
                            .appendChild(newNode);
                }
            }
            save(dst, sm);
        }
        else
        {
            try
            {
                // The general merge writes its result into newDom, which is then pruned and saved
                // over dst.
                merge(sm, newDom);
                // Call unMerge to ensure that no admin INPs
                // already exist in the document
                ProvisioningManifestUtils.unMerge(newDom, requests,
                        "Admin.added.requests", "1.0.0", "None"); //$NON-NLS-1$ //$NON-NLS-2$
                save(dst, newDom);
            } catch (Throwable t)
            {
                String exMsg = NLS.bind(Messages.MergeManifests_MergeFailure,
                        new Object[] { sm, newDom });

                ProvisioningManifestUtils.LOGGER.logp(Level.INFO,
                        ProvisioningManifestUtils.CLASS_NAME, "merge", exMsg, t); //$NON-NLS-1$
                IStatus status = makeStatus(exMsg, t);
                CoreException ce = new CoreException(status);
                ProvisioningManifestUtils.LOGGER.throwing(
                        ProvisioningManifestUtils.CLASS_NAME, "merge", ce); //$NON-NLS-1$
                throw ce;
            }
        }
    }

    /**
     * Saves with indentation switched on.
     */
    public static void save(URL dst, Document doc) throws CoreException
    {
        save(dst, doc, true);
    }

    /**
     * Writes doc to the local file path of dst. Xerces' XMLSerializer is used when it can be
     * loaded, otherwise the JAXP Transformer. If writing fails, the partly written file is
     * deleted.
     */
    public static void save(URL dst, Document doc, boolean pretty)
            throws CoreException
    {
        OutputStream out = null;
        boolean success = false;
        try
        {
            // Open the target file; the serializer encodes the characters itself
            out = new FileOutputStream(dst.getFile());

            // If the Xerces library is available, use it
            Class XMLSerializer = Class
                    .forName("org.apache.xml.serialize.XMLSerializer"); //$NON-NLS-1$
            Class OutputFormat = Class
                    .forName("org.apache.xml.serialize.OutputFormat"); //$NON-NLS-1$

            Method setByteStream = XMLSerializer.getMethod(
                    "setOutputByteStream", new Class[] { OutputStream.class }); //$NON-NLS-1$
            Method serialize = XMLSerializer.getMethod("serialize",
                    new Class[] { Document.class });
            Method setOutputFormat = XMLSerializer.getMethod(
                    "setOutputFormat", new Class[] { OutputFormat }); //$NON-NLS-1$
            Method setEncoding = OutputFormat.getMethod("setEncoding", //$NON-NLS-1$
                    new Class[] { String.class });
            Method setVersion = OutputFormat.getMethod("setVersion", //$NON-NLS-1$
                    new Class[] { String.class });

            // The encoding declared in the output is ISO-8859-1, and the serializer writes the
            // bytes in it.
            Object outputFormat = OutputFormat.newInstance();
            setEncoding.invoke(outputFormat, new Object[] {
                   ProvisioningManifestUtils.XML_ENCODING });
            setVersion.invoke(outputFormat,
                    new Object[] { ProvisioningManifestUtils.XML_VERSION });
            if (pretty)
            {
                Method setIndenting = OutputFormat.getMethod("setIndenting", //$NON-NLS-1$
                        new Class[] { boolean.class });
                setIndenting.invoke(outputFormat,
                        new Object[] { Boolean.TRUE });
            }

            Object xmlSerializer = XMLSerializer.newInstance();
            setByteStream.invoke(xmlSerializer, new Object[] { out });
            setOutputFormat.invoke(xmlSerializer,
                    new Object[] { outputFormat });
            serialize.invoke(xmlSerializer, new Object[] { doc });
            success = true;
        } catch (ClassNotFoundException e)
        {
            // Try the JAXP method
            try
            {
                Class TransformerFactory = Class
                        .forName("javax.xml.transform.TransformerFactory"); //$NON-NLS-1$
                Method newInstanceTF = TransformerFactory.getMethod(
                        "newInstance", (Class[]) null); //$NON-NLS-1$

                Object transformerFactory = newInstanceTF.invoke(
                        TransformerFactory, (Class[]) null);

                Method newTransformer = TransformerFactory.getMethod(
                        "newTransformer", (Class[]) null); //$NON-NLS-1$
                Object transformer = newTransformer.invoke(
                        transformerFactory, (Class[]) null);

                Class DOMSource = Class
                        .forName("javax.xml.transform.dom.DOMSource"); //$NON-NLS-1$
                Constructor domSourceConst = DOMSource
                        .getConstructor(new Class[] { Node.class });
                Object domSource = domSourceConst
                        .newInstance(new Object[] { doc });

                Class StreamResult = Class
                        .forName("javax.xml.transform.stream.StreamResult"); //$NON-NLS-1$
                Constructor streamResultConst = StreamResult
                        .getConstructor(new Class[] { OutputStream.class });
                Object streamResult = streamResultConst
                        .newInstance(new Object[] { out });

                Class Transformer = Class
                        .forName("javax.xml.transform.Transformer"); //$NON-NLS-1$
                Class Source = Class.forName("javax.xml.transform.Source"); //$NON-NLS-1$
                Class Result = Class.forName("javax.xml.transform.Result"); //$NON-NLS-1$
                Method transform = Transformer.getMethod("transform",
                        new Class[] { Source, Result });

                Class OutputKeys = Class
                        .forName("javax.xml.transform.OutputKeys"); //$NON-NLS-1$
                Field encoding = OutputKeys.getField("ENCODING"); //$NON-NLS-1$
                Method setOutputProperty = Transformer.getMethod(
                        "setOutputProperty", new Class[] { String.class,
                              String.class });
                setOutputProperty.invoke(transformer, new Object[] {
                       encoding.get(null),
                        new String("UTF-8") }); //$NON-NLS-1$

                if (pretty)
                {
                    Field indent = OutputKeys.getField("INDENT"); //$NON-NLS-1$
                    setOutputProperty.invoke(transformer, new Object[] {
                           indent.get(null),
                            new String("yes") }); //$NON-NLS-1$
                }
                // The transform runs once the encoding and indent properties are set.
                transform.invoke(transformer, new Object[] { domSource,
                        streamResult });

                success = true;
            } catch (Exception e1)
            {
                String exMsg = NLS.bind(
                        Messages.MergeManifests_GenericFailure,
                        new Object[] { dst });
                ProvisioningManifestUtils.LOGGER
                        .logp(
                                Level.INFO,
                                ProvisioningManifestUtils.CLASS_NAME,
                                "save", exMsg, e1); //$NON-NLS-1$
                IStatus status = makeStatus(exMsg, e1);
                CoreException ce = new CoreException(status);
                ProvisioningManifestUtils.LOGGER
                        .throwing(
                                ProvisioningManifestUtils.CLASS_NAME,
                                "save", ce); //$NON-NLS-1$
                throw ce;
            }
        } catch (FileNotFoundException fnfe)
        {
            String exMsg = NLS.bind(Messages.MergeManifests_WriteFailure,
                    new Object[] { dst });
            ProvisioningManifestUtils.LOGGER.logp(Level.INFO,
                    ProvisioningManifestUtils.CLASS_NAME, "save", //$NON-NLS-1$
                    exMsg, fnfe);
            IStatus status = makeStatus(exMsg, fnfe);
            CoreException ce = new CoreException(status);
            ProvisioningManifestUtils.LOGGER.throwing(
                    ProvisioningManifestUtils.CLASS_NAME, "save", ce); //$NON-NLS-1$
            throw ce;
        } catch (Throwable t)
        {
            String exMsg = NLS.bind(Messages.MergeManifests_OutputFailure,
                    new Object[] { dst });
            ProvisioningManifestUtils.LOGGER.logp(Level.INFO,
                    ProvisioningManifestUtils.CLASS_NAME, "save", //$NON-NLS-1$
                    exMsg, t);
            IStatus status = makeStatus(exMsg, t);
            CoreException ce = new CoreException(status);
            ProvisioningManifestUtils.LOGGER.throwing(
                    ProvisioningManifestUtils.CLASS_NAME, "save", ce); //$NON-NLS-1$
            throw ce;
        } finally
        {
            // Both serializers flush what they write before they return and throw a write
            // error, so success is still false after one. Closing releases the file.
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (Throwable t)
                {
                }
            }
            // Deleting the file on failure keeps a truncated manifest from being left at dst.
            // Errors during delete are ignored so that the original exception still propagates.
            if (success == false)
            {
                try
                {
                    new File(dst.getFile()).delete();
                } catch (Throwable t)
                {
                }
            }
        }
    }

    /**
     * Builds a standalone manifest holding one installfeature, fid, whose requirements are the
     * given requests. When sm is given, the attributes of sm's installfeature with the same id are
     * carried over.
     */
    private static Document makeDocumentFromRequests(Document sm, List reqs,
            String fid, String version, String description)
    {
        Element smInstBaseFeatureToMerge = null;
        Element smElement;
        List smInstFeatures;

        if (sm != null)
        {
            // A composite sm without an install manifest domain-object gets an empty one here.
            smElement = (Element) getDomainObject(sm, true);
            smInstFeatures = getModifiableList(smElement,
                    "installfeature"); //$NON-NLS-1$

            int size = smInstFeatures.size();
            for (int i = 0; i < size; i++)
            {
                Element smInstalledFeature = (Element) smInstFeatures.get(i);
                // Only the first installfeature with the same id supplies the inherited
                // attributes.
                if (smInstalledFeature.getAttribute("id").equals(fid)) //$NON-NLS-1$
                {
                    smInstBaseFeatureToMerge = smInstalledFeature;
                    break;
                }
            }
        }

        Document document = null;

        try
        {
            // This factory is used only to create an empty document; nothing is parsed with it.
            document = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e)
        {
        }

        document.appendChild(document.createElement("ibm-portal-composite")); //$NON-NLS-1$

        Node domainObject = getDomainObject(document, true);
        Element objectData = document.createElement("object-data"); //$NON-NLS-1$
        domainObject.appendChild(objectData);
        Element install = document.createElement("install"); //$NON-NLS-1$
        objectData.appendChild(install);
        Element mergeElement = document.createElement("installfeature"); //$NON-NLS-1$
        mergeElement.setAttribute("id", fid); //$NON-NLS-1$
        mergeElement.setAttribute("version", version); //$NON-NLS-1$
        // Attribute values are set as plain text; the serializer escapes them on output.
        mergeElement.setAttribute("name", description); //$NON-NLS-1$
        if (smInstBaseFeatureToMerge != null)
        {
            // if there is a description in the platform manifest, use that.
            // otherwise use "None".
            String platformDescription = smInstBaseFeatureToMerge
                    .getAttribute("description"); //$NON-NLS-1$
            if (platformDescription.length() > 0)
            {
                mergeElement.setAttribute("description", //$NON-NLS-1$
                        platformDescription);
            }
            else
            {
                mergeElement.setAttribute("description", "None"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String platformShow = smInstBaseFeatureToMerge
                    .getAttribute("show"); //$NON-NLS-1$
            if (platformShow.length() > 0)
            {
                mergeElement.setAttribute("show", platformShow); //$NON-NLS-1$
            }
            else
            {
                mergeElement.setAttribute("show", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            String platformRequired = smInstBaseFeatureToMerge
                    .getAttribute("required"); //$NON-NLS-1$
            if (platformRequired.length() > 0)
            {
                mergeElement.setAttribute("required", platformRequired); //$NON-NLS-1$
            }
            else
            {
                mergeElement.setAttribute("required", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String platformManagedBy = smInstBaseFeatureToMerge
                    .getAttribute("managedBy"); //$NON-NLS-1$
            // An existing owner is always kept. Only a missing one is decided here, from the same
            // provisioningOperation rules the merge uses.
            if (platformManagedBy.length() == 0)
            {
                String provisioningOperation = System
                        .getProperty("provisioningOperation"); //$NON-NLS-1$
                if (provisioningOperation == null &&
                        !fid.equals("Admin.added.requests")) //$NON-NLS-1$
                {
                    platformManagedBy = "non-installer"; //$NON-NLS-1$
                }
                else if (provisioningOperation != null &&
                        provisioningOperation.equals("update")) //$NON-NLS-1$
                {
                    platformManagedBy = "installer"; //$NON-NLS-1$
                }
            }
            // managedBy stays empty when there was no owner and the operation is neither a fresh
            // install of a non-admin feature nor "update".
            mergeElement.setAttribute("managedBy", platformManagedBy); //$NON-NLS-1$
        }
        else
        {
            mergeElement.setAttribute("description", "None"); //$NON-NLS-1$ //$NON-NLS-2$
            mergeElement.setAttribute("show", "false"); //$NON-NLS-1$ //$NON-NLS-2$
            mergeElement.setAttribute("required", "false"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Only a brand-new, non-admin installfeature gets the "add" marker. Without it, merge
        // would drop the installfeature because source has no entry with that id.
        if (!fid.equals("Admin.added.requests") && //$NON-NLS-1$
                smInstBaseFeatureToMerge == null)
        {
            mergeElement
                    .setAttribute(
                            ProvisioningManifestUtils.MERGE_ATTRIBUTE,
                            ProvisioningManifestUtils.MERGE_ACTION_ADD);
        }
        install.appendChild(mergeElement);
        Element requirements = document.createElement("requirements"); //$NON-NLS-1$
        mergeElement.appendChild(requirements);

        Element feature = null;
        if (reqs != null)
        {
            for (int i = 0; i < reqs.size(); i++)
            {
                feature = document.createElement("feature"); //$NON-NLS-1$

                ProvisioningRequest req = null;
                Object reqObject = reqs.get(i);
                // Entries may be ProvisioningRequest or FeatureReq. An entry of any other type
                // leaves req null, and the attribute calls that follow would throw on it.
                if (reqObject instanceof ProvisioningRequest) // ProvisioningRequest
                {
                    req = (ProvisioningRequest) reqs.get(i);
                }
                else if (reqObject instanceof FeatureReq) // FeatureReq
                {
                    FeatureReq featureReq = (FeatureReq) reqObject;
                    req = featureReq.getReq();
                }

                feature.setAttribute("id", req.getId()); //$NON-NLS-1$
                feature.setAttribute("version", req.getVersion()); //$NON-NLS-1$
                if (req.getUrl() != null)
                    feature.setAttribute("url", req.getUrl()); //$NON-NLS-1$
                if (req.getMatch() != null)
                {
                    // Admin-added rows are relaxed from "perfect" to "compatible" matching. All
                    // other match values pass through unchanged.
                    if ((fid.equals("Admin.added.requests")) &&
                            (req.getMatch().equals("perfect"))) //$NON-NLS-1$
                    {
                        feature.setAttribute("match", "compatible"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    else
                    {
                        feature.setAttribute("match", req.getMatch()); //$NON-NLS-1$
                    }
                }
                if (req.getAction() != null)
                    feature.setAttribute("action", req.getAction()); //$NON-NLS-1$
                if (req.getTargetSite() != null)
                    feature.setAttribute("targetSite", req.getTargetSite()); //$NON-NLS-1$
                // "shared" is always written, as "true" or "false".
                feature.setAttribute("shared", //$NON-NLS-1$
                        req.isShared() ? "true" : "false");
                requirements.appendChild(feature);
            }
        }

        return document;
    }

    /**
     * Escape XML. Returns null if the value contains control characters.
     */
    public static String XMLEscape(String value)
    {
        boolean rejectInvalidCharacters = true;
        final char[] data;

        if (value == null)
        {
            return null;
        }
        else
        {
            data = value.toCharArray();
        }

        StringBuffer escaped = new StringBuffer();
        boolean failed = false;
        // The loop stops at the first rejected character, since the result will be null anyway.
        for (int i = 0, size = data.length; (i < size) && (failed == false); i++)
        {
            switch (data[i])
            {
            case '&':
            {
                escaped.append("&amp;");
            }
                break;

            case '\'':
            {
                escaped.append("&apos;");
            }
                break;

            case '\"':
            {
                escaped.append("&quot;");
            }
                break;

            case '<':
            {
                escaped.append("&lt;");
            }
                break;

            case '>':
            {
                escaped.append("&gt;");
            }
                break;

            default:
            {
                if (rejectInvalidCharacters)
                {
                    char c = data[i];
                    if (c < 0x20)
                    {
                        if (failed != true)
                        {
                            failed = true;
                        }
                    }
                    else if (c > 0x7E)
                    {
                        // The decimal value of the char is written. A character outside the Basic
                        // Multilingual Plane is stored as two chars, so it becomes two references,
                        // one per surrogate.
                        escaped.append("&#"); //$NON-NLS-1$
                        escaped.append((int) c);
                        escaped.append(";"); //$NON-NLS-1$
                        // This break leaves the switch, which skips the plain append below for
                        // characters already written as references.
                        break;
                    }
                }
                escaped.append(data[i]);
            }
                break;
            }
        }
        if (failed)
        {
            return null;
        }
        else
        {
            return escaped.toString();
        }
    }

    /**
     * Writes a new manifest holding only the given requests. Nothing is read from dst first; any
     * existing file there is replaced.
     */
    public static void createManifest(final URL dst,
            final List provisioningRequests, final String id,
            final String version, final String description)
            throws CoreException
    {
        // Create a new document holding only the requests
        Document document = makeDocumentFromRequests(null,
                provisioningRequests, id, version, description);
        save(dst, document);
    }

    /**
     * Remove features from a manifest file.
     * 
     * @throws CoreException
     */
    public static void unMerge(URL dst, java.util.List requests)
            throws CoreException
    {
        ProvisioningManifestUtils.LOGGER.entering(
                ProvisioningManifestUtils.CLASS_NAME, "unMerge(URL...)"); //$NON-NLS-1$

        DocumentBuilderFactory domFactory;
        DocumentBuilder domBuilder = null;
        Document sm = null;

        try
        {
            domFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(domFactory);
            domBuilder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
        }
        MergeErrorHandler handler = new MergeErrorHandler();
        domBuilder.setErrorHandler(handler);
        // Help give informative messages
        handler.setSourceInfo(dst.toString());
        sm = parseDocument(domBuilder, dst);

        // Loop through the manifest
        // Find the install feature nodes
        final List smInstFeatures = getModifiableList(sm.getDocumentElement(),
                "installfeature"); //$NON-NLS-1$

        // Loop though all the install features
        for (int i = 0; i < smInstFeatures.size(); i++)
        {
            Node node = (Node) smInstFeatures.get(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element smElement = (Element) node;
                List smFeatures = getModifiableList(smElement, "feature"); //$NON-NLS-1$

                // For every plug-in find the plug-in name
                // Unmerge when the id matches
                // Loop though all the plug-ins in manifest.
                final int requestNumber = requests.size();

                for (int f = 0; f < requestNumber; f++)
                {
                    // Only the identifier is compared. The version of the request is ignored.
                    final VersionedIdentifier versionedId = (VersionedIdentifier) requests
                            .get(f);
                    final String request = versionedId.getIdentifier();

                    // Check the id of each feature in the list to
                    // determine whether to remove it.
                    for (int j = 0; j < smFeatures.size(); j++)
                    {
                        Element e2 = (Element) smFeatures.get(j);
                        String id = e2.getAttribute("id");
                        if (request.equals(id))
                        {
                            ProvisioningManifestUtils.LOGGER
                                    .logp(
                                            Level.FINE,
                                            ProvisioningManifestUtils.CLASS_NAME,
                                            "unMerge(URL...)", "Removing feature " + versionedId + " from the platform manifest"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            e2.getParentNode().removeChild(e2);
                            // Only the first row with each requested id is removed from a given
                            // installfeature.
                            break;
                        }
                    }
                    // Double check that there are still features
                    // associated with this install feature
                    // If not remove this install feature as well
                    smFeatures = getModifiableList(smElement,
                            "feature"); //$NON-NLS-1$
                    // Once an installfeature has no rows left it is removed and the remaining
                    // requests are skipped for it. The check runs after each request, so an
                    // installfeature that starts with no rows is removed too, provided at least
                    // one request was given.
                    if (smFeatures.size() == 0)
                    {
                        final Node parent = smElement.getParentNode();
                        parent.removeChild(smElement);
                        break;
                    }
                }
            }
        }
        save(dst, sm);
        ProvisioningManifestUtils.LOGGER.exiting(
                ProvisioningManifestUtils.CLASS_NAME, "unMerge(URL...)"); //$NON-NLS-1$
    }

    /**
     * Removes the requested rows from installfeature id in the manifest at dst and saves it.
     * version and description are passed on but not used.
     */
    public static void unMerge(final URL dst, final List requests, String id,
            String version, String description) throws CoreException
    {
        ProvisioningManifestUtils.LOGGER.entering(
                ProvisioningManifestUtils.CLASS_NAME, "unMerge(URL)"); //$NON-NLS-1$

        DocumentBuilderFactory domFactory;
        DocumentBuilder domBuilder = null;

        try
        {
            domFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(domFactory);
            domBuilder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
        }

        MergeErrorHandler handler = new MergeErrorHandler();
        domBuilder.setErrorHandler(handler);
        handler.setSourceInfo(dst.toString()); // Help give informative
                                               // messages

        Document sm = null;
        sm = parseDocument(domBuilder, dst);
        unMerge(sm, requests, id, version, description);
        save(dst, sm);

        ProvisioningManifestUtils.LOGGER.exiting(
                ProvisioningManifestUtils.CLASS_NAME, "unMerge(URL)"); //$NON-NLS-1$
    }

    /**
     * Changes sm in place. requests must hold ProvisioningRequest entries. Only the first
     * installfeature whose id equals id is touched; if there is none, sm is left unchanged.
     */
    private static void unMerge(final Document sm, final List requests,
            String id, String version, String description)
            throws CoreException
    {
        ProvisioningManifestUtils.LOGGER.entering(
                ProvisioningManifestUtils.CLASS_NAME, "unMerge(Document...)"); //$NON-NLS-1$

        // Loop through the manifest
        // Find the install feature nodes
        final NodeList smInstFeatures = sm
                .getElementsByTagName("installfeature"); //$NON-NLS-1$

        // Find the install feature with the correct id.
        Element smElement = null;
        for (int i = 0; i < smInstFeatures.getLength(); i++)
        {
            smElement = (Element) smInstFeatures.item(i);
            if (id.equals(smElement.getAttribute("id")))
            {
                break;
            }
            // smElement is reset on every miss, so after the loop it is null unless a match caused
            // the break.
            smElement = null;
        }

        // Checked all the features and could not find the match so we stop
        if (smElement != null)
        {
            // Rows are snapshotted so they can be detached while being walked.
            final List smFeatures = getModifiableList(smElement, "feature"); //$NON-NLS-1$

            // For every plug-in find the plug-in name
            // Unmerge when the id matches
            // Loop though all the plug-ins in manifest.
            int smNumber = smFeatures.size();
            for (int j = 0; j < smNumber; j++)
            {
                Element e2 = (Element) smFeatures.get(j);
                String platformFeatureID = e2.getAttribute("id");

                // Before we delete the row see if we are supposed to delete it
                // first
                final int requestNumber = requests.size();

                // Check the id of each feature in the list to determine
                // whether to remove it.
                for (int f = 0; f < requestNumber; f++)
                {
                    // Remove the row if its id was requested
                    if (((ProvisioningRequest) requests.get(f)).getId().equals(
                            platformFeatureID))
                    {
                        // Delete the row
                        e2.getParentNode().removeChild(e2);
                        break;
                    }
                }
            }

            // Double check that there are still features
            // associated with this install feature
            // If not remove this install feature as well
            final List features2 = getModifiableList(smElement, "feature"); //$NON-NLS-1$
            // An installfeature left with no rows is removed entirely, which also happens when it
            // had none to begin with.
            if (features2.size() == 0)
            {
                smElement.getParentNode().removeChild(smElement);
            }
        }
        ProvisioningManifestUtils.LOGGER.exiting(
                ProvisioningManifestUtils.CLASS_NAME, "unMerge(Document...)"); //$NON-NLS-1$
    }

    /**
     * Decides whether provisioning of installfeature id may go ahead. CANCEL_STATUS is returned
     * when a non-installer owns it during an update, or when the installer owns it during a fresh
     * install. OK_STATUS is returned when there is no match, no owner, or any other combination.
     * version is used only in log messages.
     */
    public static IStatus checkInstallFeatureOwner(URL dst, String id,
            String version) throws CoreException
    {
        ProvisioningManifestUtils.LOGGER.entering(
                ProvisioningManifestUtils.CLASS_NAME,
                "checkInstallFeatureOwner"); //$NON-NLS-1$

        // By default we assume that this is an application provisioning inp and
        // so the status is ok
        IStatus status = Status.OK_STATUS;
        DocumentBuilderFactory domFactory;
        DocumentBuilder domBuilder = null;
        Document sm = null;

        try
        {
            domFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(domFactory);
            domBuilder = domFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e)
        {
        }
        MergeErrorHandler handler = new MergeErrorHandler();
        domBuilder.setErrorHandler(handler);
        // Help give informative messages
        handler.setSourceInfo(dst.toString());
        sm = parseDocument(domBuilder, dst);

        // With canCreate true, a missing domain-object is added to the parsed document. That
        // document is never saved, so the file is not changed. A manifest that is not a composite
        // gets none, and its installfeatures are looked up in the whole document.
        Node smDomain = getDomainObject(sm, true);
        Element smElement = smDomain != null ? (Element) smDomain : sm.getDocumentElement();

        final NodeList smInstFeatures = smElement
                .getElementsByTagName("installfeature"); //$NON-NLS-1$

        // The same property as in merge: null means a fresh install and "update" means an update.
        String provisioningOperation = System
                .getProperty("provisioningOperation"); //$NON-NLS-1$

        int size = smInstFeatures.getLength();
        for (int i = 0; i < size; i++)
        {
            Element smFeature = (Element) smInstFeatures.item(i);
            String manifestID = smFeature.getAttribute("id"); //$NON-NLS-1$
            String managedBy = smFeature.getAttribute("managedBy"); //$NON-NLS-1$

            // See if there is a match
            if (id.equals(manifestID))
            {
                if (managedBy.equals("non-installer") && //$NON-NLS-1$
                        provisioningOperation != null &&
                        provisioningOperation.equals("update")) // Im an update
                                                                // and I want
                                                                // to remove the
                                                                // previously
                                                                // installed so
                                                                // I have to
                                                                // adjust the
                                                                // manifest to
                                                                // remove it
                {
                    ProvisioningManifestUtils.LOGGER
                            .logp(
                                    Level.FINE,
                                    ProvisioningManifestUtils.CLASS_NAME,
                                    "checkInstallFeatureOwner", "A non-installer owns the install feature: " + id + " " + version + ", processing will end"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    status = Status.CANCEL_STATUS;
                    // The first installfeature with a matching id and a decisive owner ends the
                    // search. A matching entry with some other owner is passed over, and later
                    // entries with the same id are still checked.
                    break;
                }
                else if (managedBy.equals("installer") && //$NON-NLS-1$
                        provisioningOperation == null) // Not an update, so we
                                                       // must be installing
                {
                    ProvisioningManifestUtils.LOGGER
                            .logp(
                                    Level.FINE,
                                    ProvisioningManifestUtils.CLASS_NAME,
                                    "checkInstallFeatureOwner", "An installer owns the install feature: " + id + " " + version + ", processing will end"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    status = Status.CANCEL_STATUS;
                    break;
                }
                else if (managedBy.length() == 0)
                {
                    ProvisioningManifestUtils.LOGGER
                            .logp(
                                    Level.FINE,
                                    ProvisioningManifestUtils.CLASS_NAME,
                                    "checkInstallFeatureOwner", "No install type set (managedBy=) for install feature: " + id + " " + version + ", processing will continue"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    status = Status.OK_STATUS;
                    break;
                }
            }
        }

        ProvisioningManifestUtils.LOGGER.exiting(
                ProvisioningManifestUtils.CLASS_NAME,
                "checkInstallFeatureOwner"); //$NON-NLS-1$
        return status;
    }

}
