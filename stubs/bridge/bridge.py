#!/usr/bin/env python3
# Stand-in for the messenger-bypass WebSocket bridge (MessengerBypassEngine): accepts the
# WebSocket handshake on any path, takes the first text frame "host:port", answers "OK" and then
# relays binary frames to that TCP target and back. Only loopback targets are dialled (anything
# else is answered with an error text), so no outside address is ever contacted.
# Usage: bridge.py <port>   (prints "ready <port>" once listening)
import base64
import hashlib
import socket
import struct
import sys
import threading

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


def read_exact(s, n):
    b = b""
    while len(b) < n:
        c = s.recv(n - len(b))
        if not c:
            raise OSError("closed")
        b += c
    return b


def read_frame(s):
    b0, b1 = read_exact(s, 2)
    n = b1 & 0x7F
    if n == 126:
        n = struct.unpack(">H", read_exact(s, 2))[0]
    elif n == 127:
        n = struct.unpack(">Q", read_exact(s, 8))[0]
    mask = read_exact(s, 4) if b1 & 0x80 else b"\0\0\0\0"
    data = bytes(c ^ mask[i % 4] for i, c in enumerate(read_exact(s, n)))
    return b0 & 0x0F, data


def send_frame(s, opcode, data):
    n = len(data)
    head = bytes([0x80 | opcode])
    if n < 126:
        head += bytes([n])
    elif n < 65536:
        head += bytes([126]) + struct.pack(">H", n)
    else:
        head += bytes([127]) + struct.pack(">Q", n)
    s.sendall(head + data)


def handle(c):
    try:
        req = b""
        while b"\r\n\r\n" not in req:
            req += c.recv(4096)
        key = next(l.split(b":", 1)[1].strip() for l in req.split(b"\r\n") if l.lower().startswith(b"sec-websocket-key"))
        accept = base64.b64encode(hashlib.sha1(key + GUID.encode()).digest())
        c.sendall(b"HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                  b"Sec-WebSocket-Accept: " + accept + b"\r\n\r\n")
        op, data = read_frame(c)
        if op == 8:
            send_frame(c, 8, data[:2])
            return
        host, port = data.decode().rsplit(":", 1)
        if not socket.gethostbyname(host).startswith("127."):
            send_frame(c, 1, b"refused: not a loopback target")
            return
        t = socket.create_connection((host, int(port)), timeout=5)
        send_frame(c, 1, b"OK")

        def back():
            try:
                while True:
                    d = t.recv(65536)
                    if not d:
                        break
                    send_frame(c, 2, d)
            except OSError:
                pass
        threading.Thread(target=back, daemon=True).start()
        while True:
            op, data = read_frame(c)
            if op == 8:
                break
            if op == 2:
                t.sendall(data)
    except (OSError, StopIteration, ValueError):
        pass
    finally:
        c.close()


def main():
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", int(sys.argv[1])))
    srv.listen(16)
    print("ready", srv.getsockname()[1], flush=True)
    while True:
        c, _ = srv.accept()
        threading.Thread(target=handle, args=(c,), daemon=True).start()


main()
