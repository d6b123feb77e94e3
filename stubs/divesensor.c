/*
 * Stand-in for the device's native sensor library "divesensor", which can't be had here.
 * It holds only the one function the bridge calls, jniDiveCommand, and reads its argument as
 * the bridge does: a keyword, then its values separated by spaces. It reads no sensor.
 *   set_path <folder>  keeps the folder
 *   load_gyro          answers whether a folder was kept and exists
 * Each command is written to stderr behind "divesensor: ".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

static char dive_path[4096];

JNIEXPORT jstring JNICALL
Java_com_jaltavex_divejava_divejava_jniDiveCommand(JNIEnv *env, jobject self, jstring sKeyNValues)
{
    const char *command = (*env)->GetStringUTFChars(env, sKeyNValues, NULL);
    char keyword[64] = "", answer[4200];
    struct stat st;
    const char *values;

    fprintf(stderr, "divesensor: %s\n", command);
    sscanf(command, "%63s", keyword);
    values = strchr(command, ' ');
    values = values ? values + 1 : "";

    if (strcmp(keyword, "set_path") == 0) {
        snprintf(dive_path, sizeof dive_path, "%s", values);
        snprintf(answer, sizeof answer, "OK %s", dive_path);
    } else if (strcmp(keyword, "load_gyro") == 0) {
        if (dive_path[0] && stat(dive_path, &st) == 0 && S_ISDIR(st.st_mode))
            snprintf(answer, sizeof answer, "OK %s", dive_path);
        else
            snprintf(answer, sizeof answer, "NOK no data folder");
    } else {
        snprintf(answer, sizeof answer, "UNKNOWN %s", keyword);
    }
    (*env)->ReleaseStringUTFChars(env, sKeyNValues, command);
    return (*env)->NewStringUTF(env, answer);
}
