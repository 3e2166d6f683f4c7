#!/usr/bin/env python3
"""Fails when a hand-kept R class holds a field that aapt's R lacks or gives another value.
Usage: check-r.py <source root> <aapt's gen dir> <package path>..."""
import re, sys

def fields(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'static final class (\w+)', line)
        if m:
            cls = m.group(1)
        for name, value in re.findall(r'\b(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line):
            out[cls + '.' + name] = int(value, 0)
    return out

src, gen, bad = sys.argv[1], sys.argv[2], 0
for package in sys.argv[3:]:
    kept, made = fields(f'{src}/{package}/R.java'), fields(f'{gen}/{package}/R.java')
    for name, value in sorted(kept.items()):
        if made.get(name) != value:
            bad += 1
            print(f'R mismatch: {package.replace("/", ".")}.R.{name} = {value}, aapt gives {made.get(name)}')
sys.exit(1 if bad else 0)
