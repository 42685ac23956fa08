#!/usr/bin/env python3
"""Packages the app's resources with aapt 1 into target/resources.ap_, the resource apk that
Robolectric loads, with every id equal to its value in the committed R.java.

aapt 1 keeps the ids that res/values/public.xml names; this script writes that file (and ids.xml,
which declares every R.id) from R.java and the resources present, then runs aapt and writes
test_config.properties, which tells Robolectric where the manifest, resources and assets are.
It first unpacks the PullToRefresh apklib, whose src the build compiles and whose res is packaged here,
and the androidx.test monitor AAR, whose classes.jar the tests need.
Usage: package-resources.py BASEDIR"""
import os
import re
import subprocess
import sys
import zipfile
from xml.etree import ElementTree

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, 'target')
r_java = os.path.join(base, 'src/main/java/com/zenbefen/android/wakeup/R.java')
res_dirs = [os.path.join(base, 'src/main/res'), os.path.join(target, 'apklib/pulltorefresh/res')]
gen_dir = os.path.join(target, 'generated-res')
for lib in ('pulltorefresh.apklib', 'monitor.aar'):
    path = os.path.join(target, 'apklib', lib)
    if os.path.exists(path):
        zipfile.ZipFile(path).extractall(os.path.join(target, 'apklib', lib.split('.')[0]))
framework = os.environ.get('FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')

# R.java: type -> {name: value}
ids = {}
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
    if m and kind != 'styleable':
        ids.setdefault(kind, {})[m.group(1)] = int(m.group(2))

# the resources present: (type, name as in R.java) -> name as written
present = {}
value_tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
              'integer': 'integer', 'array': 'array', 'string-array': 'array', 'integer-array': 'array',
              'plurals': 'plurals', 'attr': 'attr', 'drawable': 'drawable'}
for res in res_dirs:
    if not os.path.isdir(res):
        continue
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, f)
            if kind != 'values':
                present[(kind, f.split('.')[0])] = f.split('.')[0]
            if not f.endswith('.xml'):
                continue
            if kind == 'values':
                for el in ElementTree.parse(path).getroot().iter():
                    name = el.get('name')
                    tag = el.get('type') if el.tag == 'item' else value_tags.get(el.tag)
                    if name and tag and not name.startswith('android:'):
                        present[(tag, name.replace('.', '_'))] = name
            for name in re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                present[('id', name)] = name

os.makedirs(os.path.join(gen_dir, 'values'), exist_ok=True)
with open(os.path.join(gen_dir, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind in sorted(ids):
        for name, value in sorted(ids[kind].items(), key=lambda e: e[1]):
            if kind == 'id' or (kind, name) in present:
                out.write('    <public type="%s" name="%s" id="0x%08x" />\n'
                          % (kind, present.get((kind, name), name), value))
    out.write('</resources>\n')
with open(os.path.join(gen_dir, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(ids.get('id', {})):
        out.write('    <item type="id" name="%s" />\n' % name)
    out.write('</resources>\n')

cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
       '-I', framework, '-F', os.path.join(target, 'resources.ap_'), '-S', gen_dir]
for res in res_dirs:
    if os.path.isdir(res):
        cmd += ['-S', res]
assets = os.path.join(base, 'src/main/assets')
if os.path.isdir(assets):
    cmd += ['-A', assets]
subprocess.check_call(cmd)

config = os.path.join(target, 'test-classes/com/android/tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as out:
    out.write('android_merged_manifest=%s\n' % os.path.join(base, 'src/main/AndroidManifest.xml'))
    out.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    out.write('android_merged_assets=%s\n' % assets)
