#!/usr/bin/env python3
"""Puts the AAR libraries' classes on the class path and packages the resources.

Maven puts no AAR's classes on a class path, and an AAR carries no R class of its own: the
Android build makes one from the resources that it links. This script, run by the build, takes
each AAR's classes.jar apart into the classes folder, links the app's resources with those of
the libraries whose R class is used at run time into the resource APK that Robolectric loads,
and writes those libraries' R classes (never the app's own, which is committed) to a source
folder.

usage: unpack_aars.py AAR_DIR CLASSES_DIR WORK_DIR RESOURCE_APK R_SOURCES_DIR FRAMEWORK_RES_APK
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

# Libraries whose R class the app's code paths use (ViewCompat reads androidx.core's view tags).
LIBRARIES_WITH_RESOURCES = {"core": "androidx.core"}

aar_dir, classes_dir, work_dir, resource_apk, r_sources_dir, framework_res = sys.argv[1:7]

resource_args = []
for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
    with zipfile.ZipFile(aar) as z:
        if "classes.jar" in z.namelist():
            zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))).extractall(classes_dir)
        name = re.sub(r"-[0-9][^-]*$", "", os.path.basename(aar)[:-len(".aar")])
        if name in LIBRARIES_WITH_RESOURCES:
            res_dir = os.path.join(work_dir, name)
            shutil.rmtree(res_dir, ignore_errors=True)
            z.extractall(res_dir, [n for n in z.namelist() if n.startswith("res/")])
            # Debian's framework-res is older than API 31 and lacks android:lStar.
            values = os.path.join(res_dir, "res", "values", "values.xml")
            with open(values) as f:
                text = f.read()
            with open(values, "w") as f:
                f.write(re.sub(r'\s*<attr name="android:lStar"/>', "", text))
            resource_args += ["-S", os.path.join(res_dir, "res")]

generated = os.path.join(work_dir, "r")
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", *resource_args,
                "--extra-packages", ":".join(LIBRARIES_WITH_RESOURCES.values()),
                "-I", framework_res, "-F", resource_apk,
                "-J", generated], check=True)
for package in LIBRARIES_WITH_RESOURCES.values():
    folder = package.replace(".", "/")
    os.makedirs(os.path.join(r_sources_dir, folder), exist_ok=True)
    shutil.copy(os.path.join(generated, folder, "R.java"), os.path.join(r_sources_dir, folder))
