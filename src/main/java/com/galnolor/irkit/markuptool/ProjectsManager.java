package com.galnolor.irkit.markuptool;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;

public class ProjectsManager {
    private final String hostname, username, password;
    private final int port;
    private final Context context;

    private static final String CONNECTION_PREFERENCES_NAME = "connectionInfo";
    public static final String CONNECTION_AUTHORIZED = "authorized";
    private static final String CONNECTION_HOSTNAME = "hostname";
    private static final int FTP_PORT = 21021;
    private static final String CONNECTION_PORT = "port";
    public static final String CONNECTION_USERNAME = "username";
    private static final String CONNECTION_PASSWORD = "password";
    public static final String COUNT_IMAGES = "countImage";
    public static final String COUNT_IMAGES_DOWNLOAD = "countImageDl";
    private static final int FTP_SEND_TIMEOUT = 30, FTP_RECV_TIMEOUT = 30, FTP_CONNECT_TIMEOUT = 45;
    private static final boolean FTP_CCC = false, FTP_CDC = true, FTP_EPSV = true;
    private static final String FTP_ROOT = "/labeling";

    /**
     * Проверяет, подключено ли устройство к сети интернет.
     * @param context контекст приложения.
     * @return {@code true}, если устройство подключено к сети интернет,
     *         иначе {@code false}.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && isNetworkConnected(
                connectivityManager.getActiveNetworkInfo());
    }

    /**
     * Проверяет, существует ли активное подключение к сети
     * интернет на основе информации о сети.
     * @param networkInfo информация о текущем сетевом подключении.
     * @return {@code true}, если есть активное подключение к сети
     *         интернет, иначе {@code false}.
     */
    private static boolean isNetworkConnected(NetworkInfo networkInfo) {
        return (networkInfo!= null) && networkInfo.isConnected();
    }

    public ProjectsManager(@NonNull Context context, @NonNull String[] hostname, @NonNull String username, @NonNull String password) {
        this.context = context;
        this.hostname = hostname[0];
        // A single-element array uses the default port 21021; otherwise the second element is
        // parsed as the port, so {"host", "2121"} connects to port 2121.
        this.port = hostname.length < 2 ? FTP_PORT : Global.strtoi(hostname[1]);
        this.username = username;
        this.password = password;
    }

    public ProjectsManager(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences(CONNECTION_PREFERENCES_NAME, Context.MODE_PRIVATE);

        this.context = context;
        this.hostname = sp.getString(CONNECTION_HOSTNAME, null);
        // The port falls back to 21021 when none has been saved, which matches the array
        // constructor's default.
        this.port = sp.getInt(CONNECTION_PORT, FTP_PORT);
        this.username = sp.getString(CONNECTION_USERNAME, null);
        this.password = sp.getString(CONNECTION_PASSWORD, null);
    }

    /**
     * Сохраняет информацию о подключении в SharedPreferences.
     * Сохраняются данные об авторизации, имени хоста, порта, имени пользователя и пароле.
     */
    public void saveConnectionInfo() {
        SharedPreferences sp = context.getSharedPreferences(CONNECTION_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CONNECTION_AUTHORIZED, true);
        editor.putString(CONNECTION_HOSTNAME, hostname);
        editor.putInt(CONNECTION_PORT, port);
        editor.putString(CONNECTION_USERNAME, username);
        editor.putString(CONNECTION_PASSWORD, password);
        editor.apply();
    }

    /**
     * Очищает информацию о подключении, удаляя данные из SharedPreferences.
     * Для приложений с API 24 и выше используется deleteSharedPreferences, для более ранних версий — clear().
     * @param context Контекст приложения.
     */
    public static void clearConnectionInfo(Context context) {
        // deleteSharedPreferences exists only from API 24, so older devices can only clear the
        // file's contents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(CONNECTION_PREFERENCES_NAME);
        } else {
            SharedPreferences preferences = context.getSharedPreferences(CONNECTION_PREFERENCES_NAME, Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
        }
    }

    /**
     * Возвращает SharedPreferences с информацией о подключении.
     * @param context   контекст приложения.
     * @return SharedPreferences с данными подключения.
     */
    public static SharedPreferences getConnection(Context context) {
        return context.getSharedPreferences(CONNECTION_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Выполняет вход на FTP-сервер и синхронизирует локальные данные проектов с FTP-сервером.
     * Подключается к серверу, создаёт локальные папки проектов и загружает изображения
     * и файлы main.json.
     * @param ftpProjectNames множество, в которое добавляются имена проектов, полученных с FTP.
     * @return {@code true}, если синхронизация прошла успешно, иначе {@code false}.
     */
    public boolean ftpLogon(@NonNull Set<String> ftpProjectNames) {
        // ftpCode acts as a gate: each later step runs only while it is still 0, and the first
        // non-zero result decides the return value.
        Object ftpClient = FTPClient.connect(hostname, port, FTP_CONNECT_TIMEOUT, FTP_SEND_TIMEOUT, FTP_RECV_TIMEOUT, FTP_EPSV);
        int ftpCode = ftpClient != null ? 0 : -1;
        if (ftpCode == 0) {
            if (!authenticate(ftpClient)) {
                ftpCode = -1;
            }
        }
        if (ftpCode == 0) {
            ftpCode = FTPClient.cwd(ftpClient, FTP_ROOT);
        }
        if (ftpCode == 0) {
            File rootDir = Global.getRootDir(context);
            // nlst gives null for an empty folder, as the other callers here expect.
            String[] projectNames = FTPClient.nlst(ftpClient);
            for (String projectName : projectNames != null ? projectNames : new String[0]) {
                File projectDir = new File(rootDir, projectName);
                // Server-supplied names such as ".." or names with separators can resolve outside
                // the root directory; those entries are skipped, not created.
                if (!isInsideDir(rootDir, projectDir)) {
                    continue;
                }
                String ftpProjectDir = FTP_ROOT + '/' + projectName;
                if (!projectDir.exists()) {
                    projectDir.mkdir();
                }
                // If the project directory cannot be entered, its images are skipped, but
                // main.json is still fetched by full path below.
                if (FTPClient.cwd(ftpClient, ftpProjectDir) == 0) {
                    String[] fileNames = FTPClient.nlst(ftpClient);
                    for (String fileName : fileNames != null ? fileNames : new String[0]) {
                        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                            File imagesDir = new File(projectDir, fileName);
                            if (!isInsideDir(projectDir, imagesDir)) {
                                continue;
                            }
                            try {
                                // An image whose local file cannot be created is skipped.
                                // Retrieval failures for images are not checked, so they do not
                                // change ftpCode.
                                imagesDir.createNewFile();
                            } catch (IOException ignored) {
                                continue;
                            }
                            FTPClient.retr(ftpClient, ftpProjectDir + '/' + fileName, imagesDir.getAbsolutePath());
                        }
                    }
                }

                File prjData = new File(projectDir, Global.MAIN_JSON);
                try {
                    prjData.createNewFile();
                } catch (IOException e) {
                    Log.e(Global.TAG, e.toString());
                }
                // ftpCode carries over between projects. After one main.json download fails, later
                // projects still get directories and empty main.json files, but nothing more is
                // retrieved or added to the set.
                if (ftpCode == 0) {
                    ftpCode = FTPClient.retr(ftpClient, ftpProjectDir + "/main.json", prjData.getAbsolutePath());
                }
                if (ftpCode == 0) {
                    ftpProjectNames.add(projectName);

                }
            }
        }
        // quit and disconnect run whenever a client was created, even if login or navigation
        // failed.
        if (ftpClient != null) {
            FTPClient.quit(ftpClient);
            FTPClient.disconnect(ftpClient);
        }

        return ftpCode == 0;
    }

    /**
     * Получает информацию о проектах на основе локальной директории и списка проектов с FTP-сервера.
     * Синхронизирует локальные данные с информацией, полученной от FTP.
     * Если проект отсутствует на сервере и не содержит неотправленных данных, он удаляется.
     * @param ftpProjectNames имена проектов, полученные с FTP-сервера.
     * @return объект {@link ProjectsInfo} с данными о проектах или {@code null} в случае ошибки.
     */
    public ProjectsInfo projectsInfo(@NonNull Set<String> ftpProjectNames) {
        File rootDir = Global.getRootDir(context);
        ProjectsInfo info = new ProjectsInfo();
        File[] projectDirs = rootDir.listFiles();
        boolean success = true;

        if (projectDirs != null) {
            for (File projectDir : projectDirs) {
                // A local project the server no longer lists is deleted only when nothing is
                // pending, whether or not its image download was complete.
                if (!ftpProjectNames.contains(projectDir.getName())) {
                    int commitSize = calculateCommitSize(projectDir.getName());
                    if (commitSize == 0) {
                        success &= Global.deleteRecursively(projectDir);
                        // The project's own preference file, which holds its image counters, is
                        // cleared together with its directory.
                        context.getSharedPreferences(projectDir.getName(), Context.MODE_PRIVATE).edit().clear().apply();
                    } else {
                        File jsonFile = new File(projectDir, Global.MAIN_JSON);
                        info.addProjectsInfo(projectDir.getName(), jsonFile);
                        Global.setProjectStatus(context, projectDir.getName(), false);
                    }
                    // The user's selected project is reset when it names a project that is missing
                    // from the server, whether the project was deleted or kept as inactive.
                    String project = Global.getUserPreferences(context).getString(Global.USER_PROJECT, null);
                    if (project != null && project.equals(projectDir.getName())) {
                        Global.clearUserPreferences(context);
                    }
                } else {
                    info.addProjectsInfo(projectDir.getName(), new File(projectDir, Global.MAIN_JSON));
                    Global.setProjectStatus(context, projectDir.getName(), true);
                }
            }
        }

        // Any failed deletion makes the whole result null, although preferences and statuses have
        // already been updated for every directory.
        return !success ? null : info;
    }

    /**
     * Собирает информацию о проектах из локальных файлов.
     * Если выбранный пользователем проект неактивен, пользовательские настройки сбрасываются.
     * @return объект {@link ProjectsInfo} с информацией о проектах.
     */
    public ProjectsInfo projectsInfo() {
        ProjectsInfo info = new ProjectsInfo();
        File rootDir = Global.getRootDir(context);
        String[] projectDirs = rootDir.list();
        if (projectDirs != null) {
            for (String projectDirName : projectDirs) {
                File projectDir = new File(rootDir, projectDirName);
                info.addProjectsInfo(projectDirName, new File(projectDir, Global.MAIN_JSON));

                // Only projects marked inactive by projectsInfo(Set) can reset the user's selection
                // here.
                if (!Global.getProjectStatus(context, projectDirName)) {
                    String project = Global.getUserPreferences(context).getString(Global.USER_PROJECT, null);
                    if (project != null && project.equals(projectDirName)) {
                        Global.clearUserPreferences(context);
                    }
                }
            }
        }

        return info;
    }

    /**
     * Получает размер коммита для проекта, если все изображения загружены.
     * @param projectName имя проекта.
     * @return размер коммита или 0, если загрузка не завершена.
     */
    private int getCommitSize(@NonNull String projectName) {
        SharedPreferences sp = context.getSharedPreferences(projectName, Context.MODE_PRIVATE);
        int countImages = sp.getInt(COUNT_IMAGES, 0);
        int downloadImages = sp.getInt(COUNT_IMAGES_DOWNLOAD, 0);
        // A zero total means the download never counted any images, so the project is not treated
        // as fully downloaded even though the two counters are equal.
        if (countImages != 0 && countImages == downloadImages) {
            return calculateCommitSize(projectName);
        }

        return 0;
    }

    /**
     * Вычисляет размер коммита для указанного проекта.
     * @param projectName имя проекта.
     * @return размер коммита.
     */
    private int calculateCommitSize(@NonNull String projectName) {
        return calculateCommitSize(context, projectName, new ArrayList<>());
    }

    /**
     * Вычисляет размер коммита для указанного проекта.
     * Функция рассчитывает размер коммита по файлам JSON в директориях проекта.
     * @param context   контекст приложения.
     * @param projectName название проекта.
     * @param subdirs список, в который добавляются числовые подпапки проекта.
     * @return размер коммита.
     */
    public static int calculateCommitSize(@NonNull Context context, @NonNull String projectName, @NonNull List<File> subdirs) {
        int commitSize = 0;
        File projectDir = new File(Global.getRootDir(context), projectName);
        if (projectDir.exists() && projectDir.isDirectory()) {
            // Subdirectories are appended to the caller's list, so entries already in it are kept
            // and sorted together with the new ones.
            File[] directories = projectDir.listFiles(File::isDirectory);
            if (directories != null) {
                for (File directory : directories) {
                    if (directory.getName().matches("\\d+")) {
                        subdirs.add(directory);
                    }
                }
                // The sort is numeric rather than by name, so "9" comes before "10". Only names
                // that match \d+ are added, which lets parseInt accept them within int range.
                Collections.sort(subdirs, (o1, o2) -> Integer.compare(
                        Integer.parseInt(o1.getName()), Integer.parseInt(o2.getName())
                ));

                if (!subdirs.isEmpty()) {
                    for (File subdir : subdirs) {
                        // A commit.json that cannot be read adds nothing to the total; the
                        // remaining subdirectories are still summed.
                        try {
                            JSONManager jsonManager = new JSONManager(subdir, Global.COMMIT_FILE);
                            commitSize += jsonManager.getSize();
                        } catch (IOException | JSONException e) {
                            Log.e(Global.TAG, "Error reading JSON data: " + e);
                        }
                    }
                }
            }
        }
        return commitSize;
    }

    /**
     * Загрузка изображений проекта с FTP-сервера.
     * @param projectName название проекта.
     * @param dialog интерфейс для отрисовки диалогового окна.
     * @throws Exception если операция была отменена или произошла другая ошибка.
     */
    public void loadProjectPhoto(String projectName, OnDrawDialog dialog) throws Exception {
        Object ftpClient = FTPClient.connect(hostname, port, FTP_CONNECT_TIMEOUT, FTP_SEND_TIMEOUT, FTP_RECV_TIMEOUT, FTP_EPSV);
        // A failed connection returns silently, with the same outcome as a cancelled or empty
        // download.
        if (ftpClient == null) return;
        try {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Operation cancelled");
            }
            // From here on, every early return still passes through the finally block, so the
            // session is always closed.
            if (!authenticateAndNavigate(ftpClient, projectName)) return;
            File rootDir = Global.getRootDir(context);
            File projectDir = new File(rootDir, projectName);
            if (!isInsideDir(rootDir, projectDir)) return;
            String[] subDirs = FTPClient.nlst(ftpClient);
            if (subDirs == null || subDirs.length == 0) return;
            // All images are counted before any download starts, so the progress dialog has a
            // fixed maximum and the total is stored first.
            int countImage = prepareDirectoriesAndCountImages(ftpClient, subDirs, projectDir, projectName);
            if (countImage == 0) return;
            // Only the total is stored here; the download counter compared with it in
            // getCommitSize is written elsewhere.
            saveImageCount(projectName, countImage);
            downloadImages(ftpClient, subDirs, projectDir, projectName, countImage, dialog);
        } finally {
            FTPClient.quit(ftpClient);
            FTPClient.disconnect(ftpClient);
        }
    }

    /**
     * Аутентифицирует клиента и выполняет навигацию в указанную директорию на сервере.
     * Сначала пытается выполнить вход, используя предоставленные имя пользователя и пароль,
     * а затем переходит в нужную директорию на FTP-сервере.
     * @param ftpClient FTP-клиент, используемый для подключения.
     * @param projectName имя проекта, в который нужно перейти на сервере.
     * @return {@code true}, если аутентификация и навигация прошли успешно, иначе {@code false}.
     */
    private boolean authenticateAndNavigate(Object ftpClient, String projectName) {
        boolean authenticated = authenticate(ftpClient);
        int ftpCode = authenticated ? 0 : -1;
        if (ftpCode == 0) {
            String remoteProjectPath = FTP_ROOT + '/' + projectName;
            ftpCode = FTPClient.cwd(ftpClient, remoteProjectPath);
        }
        return ftpCode == 0;
    }

    /**
     * Устанавливает TLS-соединение и выполняет вход на сервер.
     * @param ftpClient FTP-клиент для подключения и аутентификации.
     * @return {@code true}, если аутентификация прошла успешно, иначе {@code false}.
     */
    private boolean authenticate(Object ftpClient) {
        int ftpCode = FTPClient.authtls(ftpClient);
        if (ftpCode == 0) {
            ftpCode = FTPClient.login(ftpClient, username, password);
        }
        return ftpCode == 0;
    }

    /**
     * Подготовка папок для сохранения изображений проекта.
     * @param ftpClient client FTP.
     * @param subDirs массив названий папок.
     * @param projectDir папка проекта.
     * @param projectName название проекта.
     * @return количество изображений проекта на сервере.
     * @throws Exception Exception если операция была отменена или произошла другая ошибка.
     */
    private int prepareDirectoriesAndCountImages(Object ftpClient, String[] subDirs, File projectDir, String projectName) throws Exception {
        int countImage = 0;
        for (String subDirName : subDirs) {
            // Interruption is checked per subdirectory and per image, so cancelling stops between
            // transfers, not in the middle of one.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Operation cancelled");
            }
            // Only numeric folder names are treated as task folders; the same filter is applied in
            // downloadImages and calculateCommitSize.
            if (Global.isNum(subDirName)) {
                File subDir = new File(projectDir, subDirName);
                Global.createDirectoryIfNotExists(subDir);
                Global.createDirectoryIfNotExists(new File(subDir, Global.DIR_IMAGE));
                Global.createDirectoryIfNotExists(new File(subDir, Global.DIR_ANNOTATION));
                Global.createDirectoryIfNotExists(new File(subDir, Global.DIR_IMAGE_PREVIEW));

                try {
                    // Constructing JSONManager for commit.json is the only purpose of this
                    // statement; the instance itself is not kept.
                    new JSONManager(subDir, Global.COMMIT_FILE);
                } catch (JSONException e) {
                    Log.e(Global.TAG, "Error initializing JSONManager: " + e.getMessage());
                }

                String remoteImageDir = FTP_ROOT + '/' + projectName + '/' + subDirName + "/images";
                if (FTPClient.cwd(ftpClient, remoteImageDir) == 0) {
                    String[] files = FTPClient.nlst(ftpClient);
                    // The count includes every entry the server lists in images/, whatever its
                    // file type.
                    countImage += (files != null) ? files.length : 0;
                }
            }
        }
        return countImage;
    }

    /**
     * Сохраняет информацию об общем количестве изображений проекта в SharedPreferences.
     * @param projectName имя проекта.
     * @param countImage количество изображений.
     */
    private void saveImageCount(String projectName, int countImage) {
        SharedPreferences sp = context.getSharedPreferences(projectName, Context.MODE_PRIVATE);
        sp.edit().putInt(COUNT_IMAGES, countImage).apply();
    }

    /**
     * Загрузка изображений проекта.
     * @param ftpClient client FTP.
     * @param subDirs массив с названиями папок.
     * @param projectDir папка проекта.
     * @param projectName название проекта.
     * @param countImage количество изображений в проекте.
     * @param dialog интерфейс для отрисовки диалогового окна.
     * @throws Exception Exception если операция была отменена или произошла другая ошибка.
     */
    private void downloadImages(Object ftpClient, String[] subDirs, File projectDir, String projectName, int countImage, OnDrawDialog dialog) throws Exception {
        int downloadedImages = 0;
        for (String subDirName : subDirs) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Operation cancelled");
            }
            if (Global.isNum(subDirName)) {
                File subDir = new File(projectDir, subDirName);
                File subDirImage = new File(subDir, Global.DIR_IMAGE);
                File annotationsDir = new File(subDir, Global.DIR_ANNOTATION);
                File imagesPreview = new File(subDir, Global.DIR_IMAGE_PREVIEW);
                String remoteImageDir = FTP_ROOT + '/' + projectName + '/' + subDirName + "/images";
                if (FTPClient.cwd(ftpClient, remoteImageDir) == 0) {
                    String[] images = FTPClient.nlst(ftpClient);
                    if (images != null) {
                        for (String imageName : images) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException("Operation cancelled");
                            }
                            if (!downloadImageAndMetadata(ftpClient, projectName, subDirName, imageName, subDirImage, annotationsDir, imagesPreview)) {
                                // The first image that cannot be downloaded ends the whole
                                // download, leaving the remaining images and subdirectories
                                // unfetched.
                                return;
                            }
                            Log.e("downloadedImages", downloadedImages + "");
                            downloadedImages++;
                            // The dialog receives 1-based progress: with 40 images it is called
                            // with 1 through 40.
                            dialog.draw(projectName, downloadedImages, countImage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Загружает изображение и метаданные с FTP-сервера.
     * @param ftpClient client FTP.
     * @param projectName название проекта.
     * @param subDirName название подпапки.
     * @param imageName название изображения
     * @param subDirImage каталог для изображения
     * @param annotationsDir директория для аннотаций
     * @param imagesPreview директория для сохранения превью
     * @return {@code true} если изображение и метаданные успешно загруженны, иначе {@code false}.
     * @throws IOException если не удалось сохранить превью.
     */
    private boolean downloadImageAndMetadata(Object ftpClient, String projectName, String subDirName,
                                             String imageName, File subDirImage, File annotationsDir, File imagesPreview) throws IOException {
        String baseName = Global.getBaseFileName(imageName);
        File image = new File(subDirImage, imageName);
        File xml = new File(annotationsDir, baseName + ".xml");
        File preview = new File(imagesPreview, baseName + ".png");
        // A name that escapes its directory is skipped but reported as success, so the loop
        // continues and the progress counter still advances.
        if (!isInsideDir(subDirImage, image) || !isInsideDir(annotationsDir, xml) || !isInsideDir(imagesPreview, preview)) {
            return true;
        }

        String remoteImagePath = FTP_ROOT + '/' + projectName + '/' + subDirName + "/images/" + imageName;
        // A missing remote image (size -1) or a failed retrieval stops the caller's loop.
        if (!downloadFileIfNeeded(ftpClient, remoteImagePath, image)){
            return false;
        }

        handleAnnotations(ftpClient, projectName, subDirName, imageName, xml, image);

        // A preview is generated only once; an existing PNG is never refreshed, even if the image
        // was downloaded again.
        if (image.exists() && !preview.exists()) {
            Bitmap bitmap = Thumbnails.get(image, 180, 180);
            try (FileOutputStream out = new FileOutputStream(preview)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return true;
    }

    /**
     * Проверяет, что файл находится внутри указанной директории.
     * @param baseDir базовая директория.
     * @param file проверяемый файл.
     * @return {@code true}, если файл расположен внутри директории, иначе {@code false}.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "/root/ab" does not count as
            // inside "/root/a". The base directory itself does not count as inside either.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Загружает файл с FTP-сервер если это необходимо.
     * @param ftpClient client FTP.
     * @param remoteFilePath путь к удаленному файлу.
     * @param localFile локальный файл для сохранения.
     * @return {@code true} если файл успешно загружен, иначе {@code false}.
     */
    private boolean downloadFileIfNeeded(Object ftpClient, String remoteFilePath, File localFile) {
        // Получаем размер файла
        int remoteSize = FTPClient.size(ftpClient, remoteFilePath);
        // A size of -1 is taken to mean the file is absent on the server.
        if (remoteSize == -1) {
            return false; // Файл не существует на сервере
        }

        // Проверяем, существует ли локальный файл и совпадает ли его размер
        if (localFile.exists() && localFile.length() == remoteSize) {
            // Если файл уже существует и его размер такой же, пропускаем скачивание
            return true;
        }

        // Если файла нет или он отличается по размеру, скачиваем его
        return FTPClient.retr(ftpClient, remoteFilePath, localFile.getAbsolutePath()) == 0;
    }

    /**
     * Обрабатывает аннотации для изображения.
     * @param ftpClient client FTP.
     * @param projectName название проекта.
     * @param subDirName название подпапки.
     * @param imageName название изображения
     * @param xml файл аннотации
     * @param image изображение
     */
    private void handleAnnotations(Object ftpClient, String projectName, String subDirName, String imageName, File xml, File image) {
        String remoteImageDir = FTP_ROOT + '/' + projectName + '/' + subDirName;
        String remoteXmlPath = remoteImageDir + "/annotations/" + Global.getBaseFileName(imageName) + ".xml";

        int remoteXmlSize = FTPClient.size(ftpClient, remoteXmlPath);
        // A local annotation is downloaded again only when its length differs from the remote
        // size, which includes the case where the remote size is -1.
        if (!xml.exists() || xml.length() != remoteXmlSize) {
            FTPClient.retr(ftpClient, remoteXmlPath, xml.getAbsolutePath());
        }

        WorkXml workXml = new WorkXml(xml);
        // An empty file (absent or zero-length) is filled with a new template; otherwise the
        // existing XML is adjusted for this image.
        boolean xmlUpdated = (xml.length() == 0L)
                ? workXml.createXmlSample(image, Global.DIR_IMAGE, remoteImageDir)
                : workXml.modifyXmlFile(image, Global.DIR_IMAGE, remoteImageDir);

        // The XML is written locally and uploaded only when one of the calls reported a change.
        if (xmlUpdated) {
            workXml.saveXML();
            FTPClient.stor(ftpClient, remoteXmlPath, xml.getAbsolutePath());
        }
    }

    /**
     * Завершает текущую задачу, выгружая аннотации XML и обновляя информацию о задаче.
     * @param xmlPosition позиция в JSON-массиве, которую нужно удалить.
     * @param xmlName имя XML файла, который нужно отправить на сервер.
     * @param jsonManager объект {@link JSONManager}, управляющий JSON-файлом с задачами.
     * @return {@code true}, если задача успешно завершена и выгружена, иначе {@code false}.
     */
    public boolean commitXml(int xmlPosition, String xmlName, JSONManager jsonManager) {
        // An invalid position is rejected before any connection is opened.
        if (!jsonManager.contains(xmlPosition)) return false;

        File projectDir = jsonManager.getRootDir();
        File xml = new File(new File(projectDir, Global.DIR_ANNOTATION), xmlName);
        // jsonManager's root is a numeric task folder; its parent folder's name is used as the
        // project name in the remote path.
        File projectName = new File(Objects.requireNonNull(projectDir.getParent()));
        String remoteProjectPath = FTP_ROOT + '/' + projectName.getName() + '/' + projectDir.getName() + "/annotations/" + xmlName;

        Object ftpClient = FTPClient.connect(hostname, port, FTP_CONNECT_TIMEOUT, FTP_SEND_TIMEOUT, FTP_RECV_TIMEOUT, FTP_EPSV);
        int ftpCode = ftpClient != null ? 0 : -1;
        if (ftpCode == 0) {
            if (!authenticate(ftpClient)) {
                ftpCode = -1;
            }
        }
        if (ftpCode == 0) {
            ftpCode = FTPClient.stor(ftpClient, remoteProjectPath, xml.getAbsolutePath());
        }
        if (ftpCode == 0) {
            // The task entry is removed and saved only after the upload succeeds, so a failed
            // upload leaves it pending.
            if (jsonManager.removeElement(xmlPosition)) {
                jsonManager.saveJSONToFile();
                ftpCode = 0;
            } else {
                ftpCode = -1;
            }
        }

        if (ftpClient != null) {
            FTPClient.quit(ftpClient);
            FTPClient.disconnect(ftpClient);
        }

        return ftpCode == 0;
    }

    /**
     * Завершает все задачи, выгружая все аннотации XML и обновляя информацию о задачах.
     * @param fileList список файлов с изображениями
     * @param update callback для обновления UI
     * @param jsonManager объект {@link JSONManager}, управляющий JSON-файлами с задачами.
     * @return {@code true}, если все задачи успешно завершены, иначе {@code false}.
     */
    public boolean commitAllXml(List<File> fileList, OnDrawLoadDialog update, JSONManager jsonManager) {
        // Progress starts at 0, and the maximum is the number of pending entries at the time of
        // the call.
        return commitAllXml(fileList, 0, jsonManager.getSize(), update, jsonManager);
    }

    /**
     * Завершает все задачи, выгружая все аннотации XML и обновляя информацию о задачах.
     * @param fileList список файлов с изображениями
     * @param count начальное значение счётчика отправленных аннотаций.
     * @param max количество аннотаций, которые необходимо отправить на сервер.
     * @param update callback для обновления UI
     * @param jsonManager объект {@link JSONManager}, управляющий JSON-файлами с задачами.
     * @return {@code true}, если все задачи успешно завершены, иначе {@code false}.
     */
    public boolean commitAllXml(List<File> fileList, int count, int max, OnDrawLoadDialog update, JSONManager jsonManager) {
        File projectDir = jsonManager.getRootDir();
        File projectName = new File(Objects.requireNonNull(projectDir.getParent()));

        Object ftpClient = FTPClient.connect(hostname, port, FTP_CONNECT_TIMEOUT, FTP_SEND_TIMEOUT, FTP_RECV_TIMEOUT, FTP_EPSV);
        int ftpCode = ftpClient != null ? 0 : -1;
        if (ftpCode == 0) {
            if (!authenticate(ftpClient)) {
                ftpCode = -1;
            }
        }
        if (ftpCode == 0) {
            try {
                // The loop drains entries from the front until none are left. The first failed
                // upload stops it, and uploaded entries remain removed.
                while (jsonManager.getSize() != 0) {
                    // count grows before the upload, so update receives the running total
                    // including the caller's starting value, for example 3 of 10 when starting
                    // from 2.
                    count += 1;
                    String xmlName = Global.getBaseFileName(fileList.get(jsonManager.getFirstElement())) + ".xml";

                    File xml = new File(new File(projectDir, Global.DIR_ANNOTATION), xmlName);

                    String remoteProjectPath = FTP_ROOT + '/' + projectName.getName() + '/' + projectDir.getName() + "/annotations/" + xmlName;

                    if (ftpCode == 0) {
                        ftpCode = FTPClient.stor(ftpClient, remoteProjectPath, xml.getAbsolutePath());
                    }
                    if (ftpCode  == 0) {
                        jsonManager.removeFirstElement();
                        jsonManager.saveJSONToFile();
                        update.draw(count, max);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(Global.TAG, e.toString());
                ftpCode = -1;
            }
        }

        if (ftpClient != null) {
            FTPClient.quit(ftpClient);
            FTPClient.disconnect(ftpClient);
        }
        return ftpCode == 0;
    }

    public interface OnDrawDialog{
        void draw(String projectName, int count, int max);
    }

    public interface OnDrawLoadDialog{
        void draw(int count, int max);
    }
}
