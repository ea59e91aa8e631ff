/*
 * Builds the bottom sheets for acting on one drive item, plus the sheets for adding items,
 * switching spaces and choosing sort and layout. show reads the item's JSON fields (id, name,
 * kind, role, trash, archive and star state, office flag) and offers only the actions that state
 * and role allow. Each action ends in DriveActivity.mutation, which receives an endpoint, an HTTP
 * method, a body-building lambda and a success message, or it first opens a prompt, confirmation
 * or secondary sheet that does so. Analysis and knowledge indexing run a request through
 * activity.run and show the reply in its completion callback. The class itself holds no state.
 */
package cloud.ixvoro.drive;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Individual-file actions : analysis, knowledge, sharing, renaming, and compression journey. */
final class ItemActions {
    /**
     * FORMATS and FORMAT_LABELS are parallel arrays: label i is shown for format i sent to the
     * server, so both must keep the same length and order.
     */
    private static final String[] FORMATS = {"pdf", "txt", "webp", "mp4", "docx", "xlsx", "pptx"};
    private static final String[] FORMAT_LABELS = {
            "PDF", "Texte brut (.txt)", "Image WebP", "Vidéo MP4",
            "Document Word (.docx)", "Classeur Excel (.xlsx)",
            "Présentation PowerPoint (.pptx)"
    };

    private ItemActions() {}

    /** Presents context actions that match the item's state and the user's role. */
    static void show(DriveActivity activity, JSONObject item) {
        DriveDesign design = activity.design;
        final String id = item.optString("id"), name = item.optString("name");
        final boolean folder = "folder".equals(item.optString("kind"));
        final FileKind kind = FileKind.of(name, folder);
        Sheet sheet = new Sheet(activity, design).header(
                activity.files.leading(item, 48, 12f), name, activity.files.subtitle(item));

        // A trashed item gets only the restore action, and the method returns early. A trashed_at
        // field holding JSON null counts as not trashed.
        if (item.has("trashed_at") && !item.isNull("trashed_at")) {
            sheet.action(R.drawable.ic_restore, "Restaurer", () ->
                    activity.mutation("nodes/" + id + "/restore", "POST",
                            JSONObject::new, "« " + name + " » restauré.")).show();
            return;
        }
        // Without a connection, the UI refuses actions locally instead of
        // sending them to the server.
        if (activity.staleAt > 0) {
            sheet.message("Hors ligne : reconnectez-vous pour ouvrir ou modifier cet élément.")
                    .action(R.drawable.ic_sync, "Réessayer la connexion", activity::refresh)
                    .show();
            return;
        }

        // A missing role defaults to editor, so such items are writable. Only "viewer" and "none"
        // are read-only, and "manager" is both writable and allowed to share.
        String role = item.optString("role", "editor");
        boolean writable = !"viewer".equals(role) && !"none".equals(role);
        boolean manager = "manager".equals(role);
        // Folders open in place. Office files get both an open action and a separate download
        // action. For other files, the save action calls activity.open.
        if (folder) {
            sheet.action(R.drawable.ic_folder, "Ouvrir", () -> activity.open(item));
        } else if (item.optBoolean("office")) {
            sheet.action(R.drawable.ic_open, "Ouvrir dans Nimbra", () -> activity.open(item));
            sheet.action(R.drawable.ic_download, "Enregistrer sur le téléphone",
                    () -> activity.download(item));
        } else {
            sheet.action(R.drawable.ic_download, "Enregistrer sur le téléphone",
                    () -> activity.open(item));
        }
        sheet.group();
        // Analysis requires write access because its suggestion can be applied to the item, while
        // adding to knowledge is offered for any file the sheet reaches.
        if (!folder && writable) {
            sheet.action(R.drawable.ic_sparkle, "Analyser avec Apollon",
                    () -> analyze(activity, item));
        }
        if (!folder) {
            sheet.action(R.drawable.ic_book, "Ajouter aux connaissances Apollon",
                    () -> knowledge(activity, item));
        }
        sheet.group();
        // The starred value read when the sheet is built decides both the label and the method:
        // PUT adds the star and DELETE removes it.
        boolean starred = item.optBoolean("starred");
        sheet.action(starred ? R.drawable.ic_star_fill : R.drawable.ic_star,
                starred ? "Retirer des favoris" : "Ajouter aux favoris",
                () -> activity.mutation("nodes/" + id + "/star", starred ? "DELETE" : "PUT",
                        JSONObject::new, starred ? "Retiré des favoris." : "Ajouté aux favoris."));
        // The rename prompt is prefilled with the current name, and the entered text is sent as
        // the "name" field of a PATCH on the node.
        if (writable) sheet.action(R.drawable.ic_edit, "Renommer", () ->
                Sheet.prompt(activity, design, "Renommer", null, name, "Renommer", 0,
                        next -> activity.mutation("nodes/" + id, "PATCH",
                                () -> new JSONObject().put("name", next), "Renommé.")));
        // Only managers see sharing. The invitee always receives the viewer role, and the prompt
        // uses an email keyboard.
        if (manager) sheet.action(R.drawable.ic_share, "Partager", () ->
                Sheet.prompt(activity, design, "Partager « " + name + " »",
                        "La personne reçoit un accès en lecture.", "", "Partager", InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        email -> activity.mutation("nodes/" + id + "/shares", "POST",
                                () -> new JSONObject().put("email", email)
                                        .put("role", "viewer"), "Partagé avec " + email + ".")));
        if (writable) {
            // The archive toggle follows the same pattern as the star: PUT archives, DELETE
            // unarchives, and a JSON null archived_at counts as not archived.
            boolean archived = item.has("archived_at") && !item.isNull("archived_at");
            sheet.action(R.drawable.ic_archive, archived ? "Désarchiver" : "Archiver",
                    () -> activity.mutation("nodes/" + id + "/archive", archived ? "DELETE" : "PUT",
                            JSONObject::new, archived ? "Désarchivé." : "Archivé."));
        }
        if (writable) {
            sheet.group();
            // The compression journey always asks for the archive name, even
            // for a single file.
            sheet.action(R.drawable.ic_compress, "Compresser en ZIP", () ->
                    Sheet.prompt(activity, design, "Compresser en ZIP",
                            "Nom de l’archive", name + ".zip", "Compresser", 0,
                            archive -> activity.mutation("compress", "POST", () ->
                                    activity.target().put("ids", new JSONArray().put(id))
                                            .put("name", archive), "Archive ZIP créée.")));
            // Extraction is offered only when FileKind.of resolves the name's extension to
            // ARCHIVE, for example "photos.zip" or "logs.tar.gz".
            if (kind == FileKind.ARCHIVE) sheet.action(R.drawable.ic_extract, "Décompresser",
                    () -> activity.mutation("nodes/" + id + "/extract", "POST",
                            JSONObject::new, "Décompression lancée."));
            if (!folder) {
                sheet.action(R.drawable.ic_convert, "Convertir",
                        () -> convert(activity, item));
            }
            sheet.group();
            // Moving to the trash is always confirmed first, and only the confirmation sends
            // DELETE to the node.
            sheet.action(R.drawable.ic_trash, "Placer dans la corbeille", true, false, () ->
                    Sheet.confirm(activity, design, "Placer dans la corbeille ?",
                            "« " + name + " » reste restaurable pendant 30 jours.",
                            "Supprimer", true, () -> activity.mutation("nodes/" + id, "DELETE",
                                    JSONObject::new, "Placé dans la corbeille.")));
        }
        sheet.show();
    }

    /** Lets the user pick the target format of a converted copy, never altering the original. */
    private static void convert(DriveActivity activity, JSONObject item) {
        // The sheet offers one action per entry of FORMATS, and each action posts that format to
        // the item's convert endpoint.
        Sheet sheet = new Sheet(activity, activity.design).header(null,
                "Créer une copie convertie",
                "La copie est enregistrée à côté de « " + item.optString("name") + " ».");
        for (int i = 0; i < FORMATS.length; i++) {
            // The format is copied into a local variable so that each lambda captures its own
            // value.
            String format = FORMATS[i];
            sheet.action(R.drawable.ic_convert, FORMAT_LABELS[i], () ->
                    activity.mutation("nodes/" + item.optString("id") + "/convert", "POST",
                            () -> new JSONObject().put("format", format),
                            "Conversion lancée."));
        }
        sheet.show();
    }

    /** Previews Apollon's suggestion before it is applied. */
    private static void analyze(DriveActivity activity, JSONObject item) {
        DriveDesign design = activity.design;
        String id = item.optString("id");
        // The one-element array lets the background request hand its response to the UI callback,
        // because a lambda cannot assign a captured local variable.
        JSONObject[] analysis = new JSONObject[1];
        activity.run(() -> analysis[0] = activity.api.post("nodes/" + id + "/intelligence",
                new JSONObject()), () -> {
            activity.files.hideToast();
            // When the response has no suggestion object, the sheet shows a message with a single
            // close button.
            JSONObject suggestion = analysis[0].optJSONObject("suggestion");
            Sheet sheet = new Sheet(activity, design).header(
                    Ui.glyph(activity, design, R.drawable.ic_sparkle,
                            design.dark ? 0xFF3A3012 : 0xFFFBF3D9,
                            design.dark ? design.accent : 0xFF8A6A0A, 48),
                    "Proposition d’Apollon", item.optString("name"));
            if (suggestion == null) {
                sheet.message("Apollon n’a pas de proposition pour ce fichier.")
                        .buttons(null, "Fermer", false, () -> {}).show();
                return;
            }
            LinearLayout details = Ui.group(activity, design);
            // In the dark theme, the detail rows sit on a raised rounded background.
            if (design.dark) details.setBackground(design.round(design.raised, 18f));
            Ui.add(details, design, Ui.listRow(activity, design, null,
                    suggestion.optString("name"), "Nom proposé", null, null), 16);
            Ui.add(details, design, Ui.listRow(activity, design, null,
                    suggestion.optString("category"), "Dossier", null, null), 16);
            sheet.view(details);
            String summary = suggestion.optString("summary");
            if (!summary.isEmpty()) {
                TextView text = design.text(activity, summary, 14.5f, design.regular,
                        design.text2);
                text.setLineSpacing(0, 1.3f);
                text.setPadding(design.dp(4), design.dp(14), design.dp(4), design.dp(8));
                sheet.view(text);
            }
            TextView report = design.text(activity, "Signaler cette proposition", 13,
                    design.medium, design.text2);
            report.setPadding(design.dp(4), design.dp(6), design.dp(4), design.dp(10));
            report.setContentDescription("Signaler ce contenu généré par Apollon");
            report.setOnClickListener(ignored ->
                    reportApollon(activity, item.optString("name"), suggestion));
            sheet.view(report);
            // Applying sends the whole analysis response back to the same endpoint by PATCH, after
            // setting move_to_category to true on that same object.
            sheet.buttons("Conserver", "Appliquer", false, () -> activity.mutation("nodes/"
                    + id + "/intelligence", "PATCH",
                    () -> analysis[0].put("move_to_category", true), "Proposition appliquée.")).show();
        }, null, "Apollon analyse le fichier…");
    }

    /** Opens an editable email so a user can report generated-content concerns. */
    private static void reportApollon(DriveActivity activity, String fileName,
                                      JSONObject suggestion) {
        // The body opens with blank lines for the user's reason, followed by the suggested name,
        // category and summary as context. Both subject and body are URI-encoded for the mailto
        // link.
        String body = "Motif (offensant, faux, dangereux…) :\n\n\n---\n"
                + "Nimbra Drive, proposition d’Apollon pour « " + fileName + " »\n"
                + suggestion.optString("name") + "\n"
                + suggestion.optString("category") + "\n"
                + suggestion.optString("summary") + "\n";
        Uri uri = Uri.parse("mailto:contact@nimbra.example?subject="
                + Uri.encode("Signalement d'une réponse d'IA — Drive")
                + "&body=" + Uri.encode(body));
        // ACTION_SENDTO with a mailto URI targets email apps only. If no app can handle it, an
        // informational sheet gives the contact address instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (ActivityNotFoundException error) {
            Sheet.inform(activity, activity.design, "Aucune application de messagerie",
                    "Écrivez à contact@nimbra.example pour signaler cette proposition.");
        }
    }

    /**
     * Asks for confirmation, then posts to the item's knowledge endpoint. The "embedded" flag in
     * the reply chooses between the indexed-and-vectorised message and the indexed-only message.
     */
    private static void knowledge(DriveActivity activity, JSONObject item) {
        DriveDesign design = activity.design;
        Sheet.confirm(activity, design, "Ajouter une copie privée à Apollon ?",
                "Le texte sera indexé dans vos connaissances. Relancez cet ajout pour "
                        + "actualiser la copie. Vous pouvez la supprimer dans Apollon.",
                "Ajouter", false, () -> {
            JSONObject[] result = new JSONObject[1];
            activity.run(() -> result[0] = activity.api.post("nodes/" + item.getString("id")
                            + "/knowledge", new JSONObject()), () -> {
                activity.files.hideToast();
                Sheet.inform(activity, design, "Connaissances mises à jour",
                        result[0].optBoolean("embedded")
                                ? "Texte indexé et vectorisé."
                                : "Texte indexé. Vectorisation indisponible pour le moment.");
            }, null, "Indexation…");
        });
    }

    /** Presents creation and import actions in a mobile sheet. */
    static void add(DriveActivity activity) {
        // Upload and new-folder actions are handled by the activity. The two editor entries open
        // external pages through activity.view.
        new Sheet(activity, activity.design).header(null, "Ajouter",
                        "Dans « " + activity.title() + " »")
                .action(R.drawable.ic_upload, "Importer des fichiers", activity::upload)
                .action(R.drawable.ic_folder_plus, "Nouveau dossier", activity::newFolder)
                .group()
                .action(R.drawable.ic_text, "Document Docs",
                        () -> activity.view("https://docs.nimbra.example/new"))
                .action(R.drawable.ic_slides, "Présentation Slides",
                        () -> activity.view("https://slides.nimbra.example/"))
                .show();
    }

    /** Switches between the personal and company spaces known to the activity. */
    static void spaces(DriveActivity activity) {
        DriveDesign design = activity.design;
        Sheet sheet = new Sheet(activity, design).header(null, "Espaces",
                "Choisissez l’espace affiché dans Fichiers.");
        // Entries of activity.spaces that are not JSON objects are skipped. The boolean comparing
        // each id with activity.space marks the current space, and a company kind gets the
        // building icon.
        for (int i = 0; i < activity.spaces.length(); i++) {
            JSONObject storage = activity.spaces.optJSONObject(i);
            if (storage == null) continue;
            String id = storage.optString("id");
            sheet.action("company".equals(storage.optString("kind"))
                            ? R.drawable.ic_building : R.drawable.ic_person,
                    storage.optString("name") + roleLabel(storage.optString("role")), false,
                    id.equals(activity.space), () -> activity.setSpace(id));
        }
        sheet.show();
    }

    private static String roleLabel(String role) {
        // Only editor and viewer roles add a suffix, so a space named "Équipe" with role viewer
        // shows "Équipe · lecture", and a manager role shows the name alone.
        return switch (role) {
            case "editor" -> " · édition";
            case "viewer" -> " · lecture";
            default -> "";
        };
    }

    /** Chooses the sort order and the list or grid display. */
    static void sort(DriveActivity activity) {
        // Three sort keys and two layouts are offered, and each is marked when it matches the
        // activity's current sort or grid state.
        new Sheet(activity, activity.design).header(null, "Affichage", null)
                .action(R.drawable.ic_text, "Nom", false, "name".equals(activity.sort),
                        () -> activity.setSort("name"))
                .action(R.drawable.ic_clock, "Date de modification", false,
                        "date".equals(activity.sort), () -> activity.setSort("date"))
                .action(R.drawable.ic_archive, "Taille", false, "size".equals(activity.sort),
                        () -> activity.setSort("size"))
                .group()
                .action(R.drawable.ic_list, "Liste", false, !activity.grid,
                        () -> activity.setGrid(false))
                .action(R.drawable.ic_grid, "Grille", false, activity.grid,
                        () -> activity.setGrid(true))
                .show();
    }
}
