/*
 * Builds launch-URL requests for cloud content and sends each through a new CloudContentClient,
 * which hands the reply to one of three Retrofit callbacks that then notify a
 * CloudContentCallback. Each public method follows the same order: it works out the requested
 * path, builds a CloudContentRequest with the scope host and an id, reads the address and port of
 * the service named "papi", then creates the client with the application scope. The methods differ
 * only in which path they send and which callback class carries their context back to the reply.
 */
package com.obvotec.agylia.agylia.services.CloudContent;

import com.obvotec.agylia.agylia.AgyliaApplication;
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope;
import com.obvotec.agylia.agylia.Data.Application.ApplicationService;
import com.obvotec.agylia.agylia.Data.Attachment;
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class CloudContentService {

    /**
     * Set once by the constructor, and read by every request method for the host, the "papi"
     * service and the scope.
     */
    private AgyliaApplication application = null;

    public CloudContentService(AgyliaApplication application) {
        this.application = application;
    }

    public final void requestNameLaunchUrl(String name, String attachment, String id, CloudContentCallback callback) {
        // The name is wrapped in a Ref so that NameLaunchCallback can return the same name with
        // the reply.
        Ref.ObjectRef<String> nameRef = new Ref.ObjectRef<>();
        nameRef.element = name;

        CloudContentRequest request = new CloudContentRequest(
                "::1",
                attachment,
                this.application.loadScope().getHost(),
                id.toString());

        // The client's endpoint comes from the service registered under "papi", not from the scope
        // host placed in the request body.
        ApplicationService papiService = this.application.findServiceByName("papi");
        String address = papiService.getServiceAddress();
        String port = papiService.getServicePort();

        ApplicationScope clientScope = this.application.getScope();
        // A null scope throws here; the request object is already built, but nothing is sent.
        Intrinsics.checkNotNull(clientScope);
        CloudContentClient client = new CloudContentClient(
                address,
                port,
                clientScope);

        client.requestContent(request, new NameLaunchCallback(callback, nameRef));
    }

    /**
     * Picks the path from the item's type and name. For the package, bridge and hosted types, a
     * name ending in ".zip" gives "package.zip". Otherwise a bridge item gets the bridge page, and
     * the remaining types in that group get their own launch path. All other types send the file
     * path. The zip check runs first, so a bridge item named "x.zip" still gets "package.zip".
     */
    public final void requestItemLaunchUrl(CatalogueItem item, CloudContentCallback callback, boolean zip) {
        String packagePath;
        // Packaged content launches from its archive, the bridge page or its own launch path
        if (Intrinsics.areEqual(item.getType(), CatalogueItem.Companion.getPackageType()) || Intrinsics.areEqual(item.getType(), CatalogueItem.Companion.getBridgeType()) || Intrinsics.areEqual(item.getType(), CatalogueItem.Companion.getHostedType())) {
            if(item.getName().endsWith(".zip")){
                packagePath = "package.zip";
            } else if (Intrinsics.areEqual(item.getType(), CatalogueItem.Companion.getBridgeType())) {
                // Example: the launch path "index.html" gives
                // ".orbit/bridge/index.html?launch_path=index.html".
                packagePath = ".orbit/bridge/index.html?launch_path=" + item.getLaunchPath();
            } else {
                // Example: a hosted item with launch path "" and file path "a/b.html" sends
                // "a/b.html".
                packagePath = (item.getLaunchPath().length() > 0) ? item.getLaunchPath() : item.getFilePath();
            }
        } else {
            packagePath = item.getFilePath();
        }

        CloudContentRequest request = new CloudContentRequest(
                "::1",
                packagePath,
                this.application.loadScope().getHost(),
                item.getId().toString());

        ApplicationService papiService = this.application.findServiceByName("papi");
        String address = papiService.getServiceAddress();
        String port = papiService.getServicePort();

        ApplicationScope clientScope = this.application.getScope();
        Intrinsics.checkNotNull(clientScope);
        CloudContentClient client = new CloudContentClient(
                address,
                port,
                clientScope);

        client.requestContent(request, new ItemLaunchCallback(callback, item));
    }

    /**
     * The attachment's filename is both the requested path and the name returned to the callback.
     * The host is kept in a Ref so the callback reports the same host that was sent.
     */
    public final void requestAttachmentLaunchUrl(Attachment attachment, String id, CloudContentCallback callback) {
        Ref.ObjectRef<String> nameRef = new Ref.ObjectRef<>();
        nameRef.element = attachment.getFilename();

        Ref.ObjectRef<String> hostRef = new Ref.ObjectRef<>();
        hostRef.element = this.application.loadScope().getHost();

        CloudContentRequest request = new CloudContentRequest(
                "::1",
                attachment.getFilename(),
                hostRef.element,
                id.toString());

        ApplicationService papiService = this.application.findServiceByName("papi");
        String address = papiService.getServiceAddress();
        String port = papiService.getServicePort();

        ApplicationScope clientScope = this.application.getScope();
        Intrinsics.checkNotNull(clientScope);
        CloudContentClient client = new CloudContentClient(
                address,
                port,
                clientScope);

        client.requestContent(request, new AttachmentLaunchCallback(callback, attachment, nameRef, hostRef));
    }
}
