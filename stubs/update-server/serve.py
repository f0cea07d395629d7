#!/usr/bin/env python3
# Stand-in for the update server updates.example: serves this folder (dist/Saxophone/version.json)
# over HTTPS on 127.0.0.1:443 with the key that the Maven build makes, target/update-server.p12,
# which the tests' JVM trusts. Run it from any folder once a build has made that key.
import functools
import http.server
import os
import ssl
import subprocess

here = os.path.dirname(os.path.abspath(__file__))
target = os.path.join(here, '..', '..', 'target')
pem = os.path.join(target, 'update-server.pem')
subprocess.run(['openssl', 'pkcs12', '-in', os.path.join(target, 'update-server.p12'),
                '-passin', 'pass:changeit', '-nodes', '-out', pem], check=True)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(pem)
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=here)
server = http.server.ThreadingHTTPServer(('127.0.0.1', 443), handler)
server.socket = tls.wrap_socket(server.socket, server_side=True)
server.serve_forever()
